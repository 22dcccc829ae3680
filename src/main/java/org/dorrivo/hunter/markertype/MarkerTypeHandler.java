/*
 * Maps a marker type name, ignoring case, to its handler, map colour and list icon, and serves as
 * the base handler for the edit and view fragments. createHandler returns a DetectorMarkerType for
 * five detector find types when the app defines the "pref_summary_model_list" string resource, and
 * null otherwise, so callers must allow for no handler. The editor and section hooks here do
 * nothing, and DetectorMarkerType overrides every one of them.
 */
package org.dorrivo.hunter.markertype;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Map;

import org.dorrivo.hunter.MainActivity;
import org.dorrivo.hunter.MarkerEditFragment;
import org.dorrivo.hunter.MarkerViewFragment;
import org.dorrivo.hunter.data.Marker;
import org.dorrivo.relichunter.R;

public class MarkerTypeHandler implements MarkerEditFragment.MarkerEditPlugin, MarkerViewFragment.MarkerSection
{
  /**
   * Shared with subclasses for resources, preferences and saving.
   */
  protected MainActivity activity;

  public static MarkerTypeHandler createHandler(Marker marker, MainActivity activity)
  {
    // The type must be non-null, since it is lower-cased before matching.
    String type = marker.getType();

    switch (type.toLowerCase())
    {
    case "coin":
    case "gold":
    case "jewellery":
    case "meteorite":
    case "relic":
      
      String key = "pref_summary_model_list";
      // getIdentifier returns 0 when no string resource has that name, which skips the detector
      // handler and falls through to null.
      int idkey = activity.getResources().getIdentifier(key, "string", activity.getPackageName());

      if (idkey != 0)
        return new DetectorMarkerType(activity);
      break;
    }

    return null;
  }

  public MarkerTypeHandler(MainActivity activity)
  {
    this.activity = activity;
  }
  
  public static int getMarkerColor(String type)
  {
    // Matching ignores case, and several types share a colour; any type not listed gets white.
    switch (type.toLowerCase())
    {
    case "gold":
      return Color.YELLOW;
    case "coin":
      return Color.YELLOW;
    case "jewellery":
      return Color.YELLOW;
    case "relic":
    case "ruins":
    case "wreck":
      // These three types share one parsed colour.
      return Color.parseColor("#C1711B");
    case "gem":
      return Color.BLUE;
      
    case "fish":
      return Color.YELLOW;
    case "fishingspot":
      return Color.BLUE;
      
    case "mine":
      return Color.parseColor("#999999");
    case "camp":      
      return Color.RED;
    case "explore":
      return Color.parseColor("#C95E00");
      
    case "boatramp":
      return Color.DKGRAY;
    case "buoy":
      return Color.RED;
    case "meteorite":
      return Color.parseColor("#BBBBBB");
    case "fossil":
      return Color.parseColor("#F4D59A");
    }

    return Color.WHITE;
  }

  public static int getMarkerIcon(String type)
  {
    // Only the listed types have their own drawable; others, such as "wreck" or "buoy", get the
    // generic place image.
    switch (type.toLowerCase())
    {
    case "camp":
      return R.drawable.type_img_camp;
   
    case "coin":
      return R.drawable.type_img_coin;      
    case "gold":
      return R.drawable.type_img_gold;
    case "jewellery":
      return R.drawable.type_img_jewellery;
    case "gem":
      return R.drawable.type_img_gem;
      
    case "relic":
      return R.drawable.type_img_relic;
    case "ruins":
      return R.drawable.type_img_ruins;
      
    case "meteorite":
      return R.drawable.type_img_meteorite;
      
    case "explore":
      return R.drawable.type_img_explore;
      
    case "fossil":
      return R.drawable.type_img_fossil;
      
    case "mine":
      return R.drawable.type_img_mine;
    }

    return R.drawable.type_img_place;
  }

  // ---------------------------------------------------------------------------
  @Override
  public void createEditors(Marker marker, View parent)
  {
  }

  // ---------------------------------------------------------------------------
  @Override
  public void loadFields(Marker marker, View parent)
  {
  }

  // ---------------------------------------------------------------------------
  public String getSummary(Marker marker)
  {
    throw null;
  }

  // ---------------------------------------------------------------------------
  @Override
  public void saveFields(Marker marker, View parent)
  {
  }

  // ---------------------------------------------------------------------------
  @Override
  public void onBindSection(Marker marker, View view)
  {
  }

  // ---------------------------------------------------------------------------
  @Override
  public void onCreateSection(Marker marker, View view, LayoutInflater inflater)
  {
  }
  
  // ---------------------------------------------------------------------------
  @Override
  public void exportFields(Marker marker, Map<String, String> kv_pairs)
  {
    throw null;
  }
  
  // ---------------------------------------------------------------------------
  @Override
  public void importFields(Marker marker, Map<String, String> kv_pairs)
  {
    throw null;
  }
  
  // ---------------------------------------------------------------------------
  @Override
  public String getDetailText(Marker marker)
  {
    throw null;
  }
}

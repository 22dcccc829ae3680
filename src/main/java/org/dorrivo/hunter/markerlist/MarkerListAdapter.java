/*
 * Backs a checkable list of markers with one row per marker: a shortened title, the type and
 * creation date, and either the newest saved picture or the type icon. The checked state lives on
 * each Marker, and checkedCount mirrors how many are checked. Only setChecked changes that count,
 * and checkAll, uncheckAll and the row checkboxes all go through it. Each setChecked that passes
 * MainActivity's canViewFind check reports to the optional SelectionListener, and a
 * data-set-change notice then redraws the rows from the markers' flags.
 */
package org.dorrivo.hunter.markerlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.BitmapUtils;
import app.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

import org.dorrivo.hunter.MainActivity;
import org.dorrivo.hunter.data.Marker;
import org.dorrivo.hunter.data.Picture;
import org.dorrivo.hunter.data.PictureTable;
import org.dorrivo.hunter.markertype.MarkerTypeHandler;
import org.dorrivo.relichunter.R;

public class MarkerListAdapter extends ArrayAdapter<Marker> implements CompoundButton.OnCheckedChangeListener
{
  /**
   * Cast to MainActivity in the constructor, setChecked and getView, so the adapter works only
   * inside that activity.
   */
  private final Context context;
  /**
   * Queried in getView for each row's newest saved picture.
   */
  private PictureTable photoStore;
  /**
   * The same list handed to ArrayAdapter; every method here indexes it by list position.
   */
  private List<Marker> markers;
  private LayoutInflater inflater;

  /**
   * Number of markers checked through setChecked, kept between zero and the list size.
   */
  private int checkedCount = 0;

  private SelectionListener selectionListener;

  /**
   * Told of every position setChecked accepts, which includes each position during checkAll and
   * uncheckAll.
   */
  public interface SelectionListener
  {
    public void onMarkerChecked(int position, boolean checked);
  }

  // ---------------------------------------------------------------------------
  public MarkerListAdapter(Context context, List<Marker> objects)
  {
    super(context, R.layout.marker_list_row, objects);
    this.context = context;
    this.photoStore = (PictureTable)((MainActivity)context).appComponent.getDao(PictureTable.class.getName());
    this.markers = objects;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  // ---------------------------------------------------------------------------
  public void uncheckAll()
  {
    // Each position goes through setChecked so checkedCount and the listener stay in step, and
    // positions that canViewFind rejects keep their state. The single notify at the end redraws
    // all rows once.
    int size = markers.size();
    for (int i=0; i<size; i++)
    {
      setChecked(i, false);
    }
    super.notifyDataSetChanged();
  }

  // ---------------------------------------------------------------------------
  public int getCheckedCount()
  {
    return checkedCount;
  }

  // ---------------------------------------------------------------------------
  public List<Marker> getCheckedMarkers()
  {
    // Reads the flags on the markers themselves rather than checkedCount, in list order, and
    // returns an empty list when none is checked.
    List<Marker> checkedMarkers = new ArrayList<Marker>();

    int size = markers.size();
    for (int i=0; i<size; i++)
    {
      Marker marker = markers.get(i);
      if (marker.isChecked())
        checkedMarkers.add(marker);
    }

    return checkedMarkers;
  }
  
  // ---------------------------------------------------------------------------
  public void checkAll()
  {
    int size = markers.size();
    for (int i=0; i<size; i++)
    {
      setChecked(i, true);
    }
    super.notifyDataSetChanged();
  }

  // ---------------------------------------------------------------------------
  public void setSelectionListener(SelectionListener listener)
  {
    selectionListener = listener;
  }

  // ---------------------------------------------------------------------------
  public void setChecked(int position, boolean checked)
  {
    Marker marker = markers.get(position);
    // A position that canViewFind rejects is left as it is, with no count change and no listener
    // call.
    if (((MainActivity)context).canViewFind(position) == false)
    {
      return;
    }
    if (marker != null)
    {
      boolean wasChecked = marker.isChecked();

      // Counting only real transitions makes repeats harmless: if three of five are checked,
      // checkAll raises the count from 3 to 5, not to 8.
      if (checked == true && wasChecked == false && checkedCount < markers.size())
        checkedCount ++;
      else if (checked == false && wasChecked == true && checkedCount > 0)
        checkedCount --;

      marker.setChecked(checked);
    }

    // The listener is called even when the marker at the position is null.
    if (selectionListener != null)
    {
      selectionListener.onMarkerChecked(position, checked);
    }
  }

  // ---------------------------------------------------------------------------
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    Marker marker = markers.get(position);
    
    View rowView = inflater.inflate(R.layout.marker_list_row, parent, false);
    
    TextView lineOne = (TextView) rowView.findViewById(R.id.row_marker_line_one);
    TextView lineTwo = (TextView) rowView.findViewById(R.id.row_marker_line_two);
    ImageView imageView = (ImageView) rowView.findViewById(R.id.row_marker_icon);
    CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.row_marker_check_box);

    // The tag carries the row's position so onCheckedChanged can map the checkbox back to its
    // marker.
    checkbox.setTag(position);

    // Disabling the box only affects the row; setChecked applies the same canViewFind check on its
    // own.
    if (((MainActivity)context).canViewFind(position) == false)
    {
      checkbox.setEnabled(false);
    }

    checkbox.setChecked(marker.isChecked());
    // The listener is attached after the stored state is restored, so restoring a checked marker
    // does not go through onCheckedChanged.
    checkbox.setOnCheckedChangeListener(this);

    lineOne.setText(marker.getTitle());
    // Long titles are cut to 30 characters followed by " ...", so a 42-character title shows only
    // its first 30 characters.
    if (marker.getTitle().length() > 30)
      lineOne.setText(marker.getTitle().substring(0, 30) + " ...");

    lineTwo.setText(marker.getType() + "  [" + FormatUtils.formatDate(marker.getCreated()) + "]");

    // A saved picture is decoded and scaled to width 140. If decoding returns null, the image view
    // keeps what the row layout gives it. The type icon is used only when no picture exists.
    Picture picture = photoStore.getLatestSavedByMarkerId(marker.getId());
    if (picture != null)
    {
      Bitmap bitmap = BitmapUtils.decodeSampledBitmap(picture.getPath());
      
      if (bitmap != null)
      {
        bitmap = BitmapUtils.scaleToWidth(bitmap, 140);
        imageView.setImageBitmap(bitmap);
      }
    } else
    {
      imageView.setImageResource(MarkerTypeHandler.getMarkerIcon(marker.getType()));
    }
    
    return rowView;
  }

  @Override
  public void onCheckedChanged(CompoundButton view, boolean checked)
  {
    // The position comes from the tag set in getView.
    Integer pos = (Integer) view.getTag();
    setChecked(pos, checked);
    // Redrawing all rows after the change lets the list reflect the new state.
    super.notifyDataSetChanged();
  }
}

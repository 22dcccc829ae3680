/*
 * Provides the detector-find details of a marker: depth, weight, detector model and coil, held in
 * the marker's RelicDetail. For editing, createEditors inflates the detector layout into the
 * markerData container, ties each slider to its text box and fills the model and coil spinners
 * from preferences. loadFields then copies the stored values in, converting them for display, and
 * saveFields converts them back and saves the marker. For viewing, onCreateSection keeps the
 * inflater that onBindSection later uses to build four table rows. exportFields and importFields
 * move the same four values through a string map, and getDetailText and getSummary format them as
 * text.
 */
package org.dorrivo.hunter.markertype;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.util.FormatUtils;
import org.dorrivo.hunter.MainActivity;
import org.dorrivo.hunter.data.Marker;
import org.dorrivo.hunter.data.RelicDetail;
import org.dorrivo.hunter.placemark.PlacemarkView;
import org.dorrivo.relichunter.R;
import org.dorrivo.tk.ui.RealSlider;

public class DetectorMarkerType extends MarkerTypeHandler
{
  /**
   * Set by onCreateSection; until then onBindSection builds no rows.
   */
  private LayoutInflater inflater;

  // ---------------------------------------------------------------------------
  public DetectorMarkerType(MainActivity activity)
  {
    super(activity);
  }

  // ---------------------------------------------------------------------------
  private int findOrAddSpinnerIndex(Spinner spinner, String value)
  {
    // Returns the position of value in the spinner, adding it at the head of the list when absent,
    // so a stored model or coil that is no longer in the preferences list still shows. Example:
    // stored "X" with items ["A", "None"] turns the items into ["X", "A", "None"] and yields 0.
    int index = -1;

    // An empty stored value selects the first item without searching or inserting.
    if (value.equals(""))
      return 0;

    for (int i=0; i<spinner.getCount(); i++)
    {
      Object v = spinner.getItemAtPosition(i);
      // Compares with equals, so a match must be exact and case-sensitive.
      if (v.equals(value))
      {
        index = i;
        break;
      }
    }

    if (index < 0 && !value.equals(""))
    {
      // The cast holds because populateModelSpinner and populateCoilSpinner install
      // ArrayAdapter<String> adapters, so createEditors must run before loadFields calls this.
      @SuppressWarnings("unchecked")
      ArrayAdapter<String> a = (ArrayAdapter<String>)spinner.getAdapter();
      a.insert(value, 0);
      a.notifyDataSetChanged();
      index = 0;
    }

    return index;
  }

  // ---------------------------------------------------------------------------
  private void populateCoilSpinner(View parent)
  {
    // Coil names are stored one per line in the "app.coil.list" preference; when that is unset,
    // the default is the named string resource followed by a "None" line.
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
    int idkey = activity.getResources().getIdentifier("pref_title_coil_list_default", "string", activity.getPackageName());
    String def_value = activity.getString(idkey) + "\nNone";
    String coillist = sharedPref.getString("app.coil.list", def_value);
    // Copying into an ArrayList makes the list growable. A list from Arrays.asList is fixed-size,
    // and the insert in findOrAddSpinnerIndex would then throw UnsupportedOperationException.
    // Example: "Coil A\nCoil B" gives two items.
    List<String> list = new ArrayList<String>(Arrays.asList(coillist.split("\n")));

    Spinner coil = (Spinner)parent.findViewById(R.id.SpinnerCoil);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, list);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    coil.setAdapter(adapter);
  }

  // ---------------------------------------------------------------------------
  private void populateModelSpinner(View parent)
  {
    // Works like populateCoilSpinner, reading "app.model.list" with the model default resource.
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
    int idkey = activity.getResources().getIdentifier("pref_title_model_list_default", "string", activity.getPackageName());
    String def_value = activity.getString(idkey) + "\nNone";
    String modellist = sharedPref.getString("app.model.list", def_value);
    List<String> list = new ArrayList<String>(Arrays.asList(modellist.split("\n")));

    Spinner model = (Spinner)parent.findViewById(R.id.SpinnerModel);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, list);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    model.setAdapter(adapter);
  }

  // ---------------------------------------------------------------------------
  @Override
  public void onCreateSection(Marker marker, View root, LayoutInflater inflater)
  {
    // Kept for onBindSection, which may run later for the same section.
    this.inflater = inflater;
  }

  // ---------------------------------------------------------------------------
  @Override
  public void createEditors(Marker marker, View parent)
  {
    // The grandparent only supplies layout parameters for inflation; with attachToRoot false, the
    // new layout is added to markerData instead.
    ViewGroup vg = (ViewGroup)parent.getParent();

    LinearLayout ll = (LinearLayout)parent.findViewById(R.id.markerData);

    // inflate our additional layout into the marker data placeholder
    LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // add the layout to the main layout
    ll.addView(inflater.inflate(R.layout.edit_type_data_detector, vg, false));

    // The sliders are found from parent and the labels and boxes from markerData; all of them live
    // in the layout just added.
    final RealSlider depthSlider = (RealSlider)parent.findViewById(R.id.seekDepth);
    final RealSlider weightSlider = (RealSlider)parent.findViewById(R.id.seekWeight);
    final TextView depthLabel = (TextView)ll.findViewById(R.id.TextViewDepth);
    final EditText depthEdit = (EditText)ll.findViewById(R.id.EditTextDepth);
    final TextView weightLabel = (TextView)ll.findViewById(R.id.TextViewWeight);
    final EditText weightEdit = (EditText)ll.findViewById(R.id.EditTextWeight);

    // Depth runs from zero to RelicDetail.toCentimeters applied to 250, and each change of the
    // slider's value is written to its box with two decimals.
    depthSlider.setRange(0, RelicDetail.toCentimeters(activity, 250), 0, true);
    depthSlider.setOnRealValueChangeListener(new RealSlider.OnRealValueChangeListener() {
        @Override
        public void onRealValueChanged(SeekBar seekBar, double progress, boolean fromUser) {
          // The box is looked up again on each change and skipped when absent.
          EditText el = (EditText)parent.findViewById(R.id.EditTextDepth);
          if (el != null)
            el.setText(FormatUtils.formatDecimals((float)progress, 2));
        }
      });

    // Weight is bound the same way, up to RelicDetail.toGrams applied to 75.
    weightSlider.setRange(0, RelicDetail.toGrams(activity, 75), 0, true);
    weightSlider.setOnRealValueChangeListener(new RealSlider.OnRealValueChangeListener() {
        @Override
        public void onRealValueChanged(SeekBar seekBar, double progress, boolean fromUser) {
          EditText el = (EditText)parent.findViewById(R.id.EditTextWeight);
          if (el != null)
            el.setText(FormatUtils.formatDecimals((float)progress, 2));
        }
      });

    // The label shows the length unit from RelicDetail in brackets.
    depthLabel.setText(activity.getResources().getString(R.string.depth) + " [" + RelicDetail.getLengthUnit(activity) + "] ");
    depthEdit.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
          TextView tv = (TextView)view;
          String number = tv.getText().toString();
          // The typed text is rounded to a whole number before setProgress, so "12.6" passes 13,
          // and text that is not a number is ignored. Returning false lets the box still handle
          // the key.
          try {
            depthSlider.setProgress(Math.round(Float.parseFloat(number)));
          } catch (NumberFormatException nfe) {}
          return false;
        }
      });

    weightLabel.setText(activity.getResources().getString(R.string.weight) + " [" + RelicDetail.getWeightUnit(activity) + "] ");
    weightEdit.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
          TextView tv = (TextView)view;
          String number = tv.getText().toString();
          // Weight instead goes through setRealValue with the full parsed value. Bad input is
          // ignored, and the key is not consumed.
          try {
            weightSlider.setRealValue(Float.parseFloat(number));
          } catch (NumberFormatException nfe) {}
          return false;
        }
      });

    // The spinners must be filled here, before loadFields selects within them.
    populateModelSpinner(parent);
    populateCoilSpinner(parent);

  }

  // ---------------------------------------------------------------------------
  @Override
  public void loadFields(Marker marker, View parent)
  {
    // markerData was filled by createEditors, which has to run first for these lookups to find
    // views.
    LinearLayout ll = (LinearLayout)parent.findViewById(R.id.markerData);

    RelicDetail detail = (RelicDetail)marker.getDetail();
    // Without a detail, the editors keep their defaults.
    if (detail == null)
      return;

    float depth = detail.getDepth();
    float weight = detail.getWeight();
    String model = detail.getModel();
    String coil = detail.getCoil();

    RealSlider s_depth = (RealSlider)parent.findViewById(R.id.seekDepth);
    RealSlider s_weight = (RealSlider)ll.findViewById(R.id.seekWeight);
    EditText depthEdit = (EditText)ll.findViewById(R.id.EditTextDepth);
    EditText weightEdit = (EditText)ll.findViewById(R.id.EditTextWeight);
    Spinner model_spinner = (Spinner)ll.findViewById(R.id.SpinnerModel);
    Spinner coil_spinner = (Spinner)ll.findViewById(R.id.SpinnerCoil);

    // The slider and the text box, with two decimals, both show the stored value in the chosen
    // units, which saveFields converts back.
    s_depth.setRealValue(RelicDetail.toInches(activity, depth));
    depthEdit.setText(FormatUtils.formatDecimals(RelicDetail.toInches(activity, depth), 2));

    s_weight.setRealValue(RelicDetail.toOunces(activity, weight));
    weightEdit.setText(FormatUtils.formatDecimals(RelicDetail.toOunces(activity, weight), 2));

    // Selecting through findOrAddSpinnerIndex may add the stored model or coil to its spinner's
    // list.
    model_spinner.setSelection(findOrAddSpinnerIndex(model_spinner, model));
    coil_spinner.setSelection(findOrAddSpinnerIndex(coil_spinner, coil));
  }

  // ---------------------------------------------------------------------------
  @Override
  public void saveFields(Marker marker, View parent)
  {
    LinearLayout ll = (LinearLayout)parent.findViewById(R.id.markerData);

    RealSlider depthSlider = (RealSlider)parent.findViewById(R.id.seekDepth);
    RealSlider weightSlider = (RealSlider)ll.findViewById(R.id.seekWeight);
    Spinner  model_spinner = (Spinner)ll.findViewById(R.id.SpinnerModel);
    Spinner  coil_spinner = (Spinner)ll.findViewById(R.id.SpinnerCoil);

    // Only the sliders are read, not the text boxes, and their display-unit values are converted
    // back before storing, the reverse of loadFields.
    float depth = RelicDetail.toCentimeters(activity, (float)depthSlider.getRealValue());
    float weight = RelicDetail.toGrams(activity, (float)weightSlider.getRealValue());

    // The saved model and coil are the text of the spinners' selected items.
    String model = model_spinner.getSelectedItem().toString();
    String coil = coil_spinner.getSelectedItem().toString();

    RelicDetail detail = (RelicDetail)marker.getDetail();
    // Nothing is stored or saved when the marker has no detail.
    if (detail != null)
    {
      detail.setDepth(depth);
      detail.setWeight(weight);
      detail.setModel(model);
      detail.setCoil(coil);

      // Saves through the activity's app component.
      marker.save(activity.getAppComponent());
    }
  }

  // ---------------------------------------------------------------------------
  @Override
  public void onBindSection(Marker marker, View view)
  {
    TextView sct = (TextView) view.findViewById(R.id.view_marker_information_label);
    TableLayout root = (TableLayout) view.findViewById(R.id.view_marker_type_data_table);

    sct.setVisibility(TextView.VISIBLE);
    root.setVisibility(TableLayout.VISIBLE);

    // Clearing first stops rows from piling up when the section is bound again.
    root.removeAllViews();

    RelicDetail detail = (RelicDetail)marker.getDetail();
    LayoutInflater inflater = this.inflater;

    // Without an inflater from onCreateSection, the label and table are still shown but stay
    // empty.
    if (inflater == null)
    {
      return;
    }

    if (detail != null)
    {
      TableRow row;
      TextView tv;

      // Each of the four rows, in the order depth, weight, model and coil, is inflated from the
      // same row layout with no parent and then added to the table.
      row = (TableRow)inflater.inflate(R.layout.fragment_marker_view_row, null);
      tv = (TextView) row.findViewById(R.id.view_marker_type_data_label);
      tv.setText(view.getContext().getString(R.string.depth));
      tv = (TextView) row.findViewById(R.id.view_marker_type_data);
      tv.setText(RelicDetail.formatLength(activity, detail.getDepth()));
      root.addView(row);

      row = (TableRow)inflater.inflate(R.layout.fragment_marker_view_row, null);
      tv = (TextView) row.findViewById(R.id.view_marker_type_data_label);
      tv.setText(view.getContext().getString(R.string.weight));
      tv = (TextView) row.findViewById(R.id.view_marker_type_data);
      tv.setText(RelicDetail.formatWeight(activity, detail.getWeight()));
      root.addView(row);

      row = (TableRow)inflater.inflate(R.layout.fragment_marker_view_row, null);
      tv = (TextView) row.findViewById(R.id.view_marker_type_data_label);
      tv.setText(view.getContext().getString(R.string.model));
      tv = (TextView) row.findViewById(R.id.view_marker_type_data);
      tv.setText(detail.getModel());
      root.addView(row);

      row = (TableRow)inflater.inflate(R.layout.fragment_marker_view_row, null);
      tv = (TextView) row.findViewById(R.id.view_marker_type_data_label);
      tv.setText(view.getContext().getString(R.string.coil));
      tv = (TextView) row.findViewById(R.id.view_marker_type_data);
      tv.setText(detail.getCoil());
      root.addView(row);
    }
  }

  // ---------------------------------------------------------------------------
  @Override
  public void exportFields(Marker marker, Map<String, String> kv_pairs)
  {
    RelicDetail detail = (RelicDetail)marker.getDetail();
    if (detail == null)
      return;
    
    // The stored float values are written as plain decimal text with no unit conversion, so
    // importFields can parse them back.
    kv_pairs.put("depth", ""+detail.getDepth());
    kv_pairs.put("weight", ""+detail.getWeight());
    kv_pairs.put("model", detail.getModel());
    kv_pairs.put("coil", detail.getCoil());
  }
  
  // ---------------------------------------------------------------------------
  @Override
  public void importFields(Marker marker, Map<String, String> kv_pairs)
  {
    // Returns without change when there is no detail.
    RelicDetail detail = (RelicDetail)marker.getDetail();
    if (detail == null)
      return;
    
    // Only keys present in the map overwrite fields. A depth or weight that is not a valid float
    // makes Float.parseFloat throw NumberFormatException.
    if (kv_pairs.get("depth") != null)
      detail.setDepth(Float.parseFloat(kv_pairs.get("depth")));
    
    if (kv_pairs.get("weight") != null)
      detail.setWeight(Float.parseFloat(kv_pairs.get("weight")));
    
    if (kv_pairs.get("model") != null)
      detail.setModel(kv_pairs.get("model"));
    
    if (kv_pairs.get("coil") != null)
      detail.setCoil(kv_pairs.get("coil"));
    
    // Sets the same detail object back on the marker.
    marker.setDetail(detail);
  }
  
  // ---------------------------------------------------------------------------
  @Override
  public String getDetailText(Marker marker)
  {
    RelicDetail detail = (RelicDetail)marker.getDetail();
    String text = "";
    
    if (detail == null)
      return text;
    
    // The labels are fixed English text, in the order weight, depth, model, coil.
    text += PlacemarkView.labelHtml("Weight", RelicDetail.formatWeight(activity, detail.getWeight()));
    text += PlacemarkView.labelHtml("Depth", RelicDetail.formatLength(activity, detail.getDepth()));
    text += PlacemarkView.labelHtml("Detector Model", detail.getModel());
    text += PlacemarkView.labelHtml("Detector Coil", detail.getCoil());
    
    return text;
  }
  
  // ---------------------------------------------------------------------------
  @Override
  public String getSummary(Marker marker)
  {
    RelicDetail detail = (RelicDetail)marker.getDetail();
    
    if (detail == null)
      return "";
    
    // Length first, then weight, joined by one space.
    return RelicDetail.formatLength(activity, detail.getDepth()) + " " + RelicDetail.formatWeight(activity, detail.getWeight());
  }
}

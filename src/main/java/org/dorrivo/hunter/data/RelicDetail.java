/*
 * Holds depth, weight, model and coil for one marker, loaded in the constructor from TypeDataTable
 * name/value rows under the marker id and written back by save. Depth is kept in centimetres and
 * weight in grams. The static helpers convert and format these for display in inches and ounces
 * when MainActivity.usesMetricUnits is false.
 */
package org.dorrivo.hunter.data;

import org.dorrivo.hunter.MainActivity;
import org.dorrivo.relichunter.R;
import app.db.DbHelper;
import app.util.FormatUtils;

public class RelicDetail extends MarkerDetail {

	private float depth;
	private float weight;
	private String model;
	private String coil;

	public RelicDetail(Marker m, DbHelper dbHelper) {

		TypeDataTable typeDataTable = (TypeDataTable) dbHelper.getDao(TypeDataTable.class.getName());

		setMarkerId(m.getId());
		setType(m.getType());
		// A missing row gives the default "0", so depth reads 0; the stored text is parsed as a
		// float, matching how save writes it.
		depth = Float.parseFloat(typeDataTable.getValue(getMarkerId(), "depth", "0"));
		weight = Float.parseFloat(typeDataTable.getValue(getMarkerId(), "weight", "0"));
		model = typeDataTable.getValue(getMarkerId(), "model", "");
		coil = typeDataTable.getValue(getMarkerId(), "coil", "");
	}

	/**
	 * Converts a stored centimetre value to the display unit: 10 cm gives 3.93701 when not metric,
	 * and 10 unchanged when metric.
	 */
	public static float toInches(MainActivity a, float cm) {
		boolean metric = a.usesMetricUnits();
		if (!metric) {
			//convert to inches
			return cm * 0.393701f;
		} else {
			//already centimetres
			return cm;
		}
	}

	/**
	 * Inverse of toInches for values in the display unit: 10 in gives about 25.4 cm when not
	 * metric.
	 */
	public static float toCentimeters(MainActivity a, float in) {
		boolean metric = a.usesMetricUnits();
		if (!metric) {
			//convert to centimetres
			return in * 2.5399985f;
		} else {
			//already centimetres
			return in;
		}
	}

	public static String getLengthUnit(MainActivity a) {
		boolean metric = a.usesMetricUnits();
		return a.getResources().getString(!metric ? R.string.unit_in : R.string.unit_cm);
	}

	public static String formatLength(MainActivity a, float value) {
		boolean metric = a.usesMetricUnits();
		if (!metric) {
			// Takes centimetres: 10 becomes formatDecimals(3.93701, 2) followed by the inch unit
			// string.
			return FormatUtils.formatDecimals(value * 0.393701f, 2) + getLengthUnit(a);
		} else {
			return FormatUtils.formatDecimals(value, 2) + getLengthUnit(a);
		}
	}

	public static String formatWeight(MainActivity a, float value) {
		boolean metric = a.usesMetricUnits();
		if (!metric) {
			// Takes grams: 100 becomes formatDecimals(3.5274, 2) followed by the unit_ozt string.
			return FormatUtils.formatDecimals(value * 0.035274f, 2) + getWeightUnit(a);
		} else {
			return FormatUtils.formatDecimals(value, 2) + getWeightUnit(a);
		}
	}

	public static String getWeightUnit(MainActivity a) {
		boolean metric = a.usesMetricUnits();
		return a.getResources().getString(!metric ? R.string.unit_ozt : R.string.unit_g);
	}

	public static float toOunces(MainActivity a, float gram) {
		boolean metric = a.usesMetricUnits();
		if (!metric) {
			//convert to ounces
			return gram * 0.035274f;
		} else {
			//already grams
			return gram;
		}
	}

	/**
	 * Inverse of toOunces: 1 oz gives 28.349493 g when not metric.
	 */
	public static float toGrams(MainActivity a, float oz) {
		boolean metric = a.usesMetricUnits();
		if (!metric) {
			//convert to grams
			return oz * 28.349493f;
		} else {
			//already in grams
			return oz;
		}
	}

	@Override
	public void copyFrom(Marker m) {
		// Throws ClassCastException if the other marker's detail is not a RelicDetail; only model
		// and coil are copied, while depth and weight stay as they are.
		RelicDetail d = (RelicDetail) m.getDetail();
		setModel(d.getModel());
		setCoil(d.getCoil());
	}

	@Override
	public boolean save(Marker m, DbHelper dbHelper) {
		TypeDataTable typeDataTable = (TypeDataTable) dbHelper.getDao(TypeDataTable.class.getName());
		// A marker without a positive id has no rows to key on, so nothing is written, yet true is
		// still returned.
		if (m.getId() > 0) {

			setMarkerId(m.getId());
			setType(m.getType());
			// Floats become text by concatenation, e.g. 12.5f gives "12.5", which the constructor
			// parses back.
			typeDataTable.setValue(getMarkerId(), "depth", getDepth() + "");
			typeDataTable.setValue(getMarkerId(), "weight", getWeight() + "");
			typeDataTable.setValue(getMarkerId(), "model", getModel());
			typeDataTable.setValue(getMarkerId(), "coil", getCoil());
		}

		return true;
	}

	@Override
	public String toDisplayString(MainActivity a, boolean includeKv) {

		String temp = "";
		temp += "Depth: " + formatLength(a, getDepth()) + "\n";
		temp += "Weight: " + formatWeight(a, getWeight()) + "\n";
		temp += "Model: " + getModel() + "\n";
		temp += "Coil: " + getCoil() + "\n";
		temp += "\n";
		return temp;
	}

	public String getCoil() {
		return coil;
	}

	public float getDepth() {
		return depth;
	}

	public String getModel() {
		return model;
	}

	public float getWeight() {
		return weight;
	}

	public void setCoil(String coil) {
		this.coil = coil;
	}

	public void setDepth(float depth) {
		this.depth = depth;
	}

	@Override
	public String toString() {
		return "{ " + //
				" markerId: " + getMarkerId() + //
				", type: " + getType() + //
				", depth: " + getDepth() + //
				", weight: " + getWeight() + //
				", model: '" + getModel() + "'" + //
				", coil: '" + getCoil() + "'" + //
				"}";
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

}

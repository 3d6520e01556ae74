package com.melsavik.model;

/**
 * Accumulator for the weighted mean of a group skill or group standard: the sum of value x weight,
 * the sum of the weights, and whether every source so far had no number.
 */
public class GroupStandardSkillConfiguration {

	private Double value;
	private double totalWeight;
	private boolean allNumericValuesAreNull;

	public GroupStandardSkillConfiguration(Double value, double totalWeight, boolean allNumericValuesAreNull) {
		this.value = value;
		this.totalWeight = totalWeight;
		this.allNumericValuesAreNull = allNumericValuesAreNull;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	public double getTotalWeight() {
		return totalWeight;
	}

	public void setTotalWeight(double totalWeight) {
		this.totalWeight = totalWeight;
	}

	public boolean getAllNumericValuesAreNull() {
		return allNumericValuesAreNull;
	}

	public void setAllNumericValuesAreNull(boolean allNumericValuesAreNull) {
		this.allNumericValuesAreNull = allNumericValuesAreNull;
	}
}

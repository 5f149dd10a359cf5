/*
 * Lists the six entry levels, each with a numeric value that grows from region to house.
 */
package com.ats.fias.address.common;

public enum FiasLevel {

    REGION(1.0),
    DISTRICT(3.0),
    CITY(4.0), 
    VILLAGE(6.0),
    STREET(7.0),
    HOUSE(100.0);

    private final double value;

    FiasLevel(double value) {
        this.value = value;
    }

    public double getValue() {
    	return value;
    }

}

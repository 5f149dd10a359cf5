/*
 * Declares an empty model class with no fields or methods.
 */
package com.ats.fias.address.model;

public class City {
}

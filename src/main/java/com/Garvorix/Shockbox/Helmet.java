/*
 * Holds one helmet's catalogue data: name, manufacturer, sport, an ID, an int array of directions
 * and five float coefficient arrays. The getters choose one of the five arrays by an index from 0
 * to 4, in the order Z, Ym, Yp, Xm, Xp. The V2 getters read slots 5, 6 and 7 of the chosen array
 * and return fixed fallbacks when the slot is missing. The class is Serializable so that it can be
 * written to file as part of Helmets, and Gson fills its fields from the downloaded list.
 */
package com.Garvorix.Shockbox;

import java.io.Serializable;

public class Helmet implements Serializable {
	
	/**
	 * Must stay unchanged, or helmets saved earlier can no longer be deserialized.
	 */
	private static final long serialVersionUID = -1608779467518546182L;
	
	private String name;
	private String manufacturer;
	private String sport;
	private int[] directions;
	private int helmetID;

	/**
	 * Any of these may be null if no value was ever set or parsed, so the V2 getters check for
	 * null before reading.
	 */
	private float[] Z, Ym, Yp, Xm, Xp;
	
	public String getName() {
		return name;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getSport() {
		return sport;
	}
    
	public void setName(String name) {
		this.name = name;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setSport(String sport) {
		this.sport = sport;
	}

	public int getDirection(int i)
    {
    	// Indexes outside the array return -1 instead of throwing, but the directions array itself
    	// must have been set.
    	return ( i < directions.length && i >= 0 ) ? directions[i] : -1; 
    }
	
	public void setDirections(int[] directions) {
		this.directions = directions;
	}
	/**
	 * Returns the stored array itself, so a caller's edits change this helmet; any index outside
	 * 0..4 gives null.
	 */
	public float[] getSensorCoefficients(int i) {
		float[] sensorCoefficients;
		switch (i) {
		case 0:
			sensorCoefficients = Z;
			break;
		case 1:
			sensorCoefficients = Ym;
			break;
		case 2:
			sensorCoefficients = Yp;
			break;
		case 3:
			sensorCoefficients = Xm;
			break;
		case 4:
			sensorCoefficients = Xp;
			break;
		default:
			sensorCoefficients = null;
		}
		return sensorCoefficients;
	}
	
	/**
	 * Reads slot 5. A null array or one with 5 or fewer entries gives 1, and an unknown index
	 * gives 0; for example, Z of length 5 with index 0 returns 1.
	 */
	public float getV2LowCoefficient(int i) {
		float coefficient = 1;
		switch (i) {
		case 0:
			coefficient = (Z != null && Z.length > 5) ? Z[5] : 1;
			break;
		case 1:
			coefficient = (Ym != null && Ym.length > 5) ? Ym[5] : 1;
			break;
		case 2:
			coefficient = (Yp != null && Yp.length > 5) ? Yp[5] : 1;
			break;
		case 3:
			coefficient = (Xm != null && Xm.length > 5) ? Xm[5] : 1;
			break;
		case 4:
			coefficient = (Xp != null && Xp.length > 5) ? Xp[5] : 1;
			break;
		default:
			coefficient = 0;
		}
		return coefficient;
	}

	/**
	 * Reads slot 6, with the same fallbacks: 1 for a missing slot and 0 for an unknown index.
	 */
	public float getV2HighCoefficient(int i) {
		float coefficient = 1;
		switch (i) {
		case 0:
			coefficient = (Z != null && Z.length > 6) ? Z[6] : 1;
			break;
		case 1:
			coefficient = (Ym != null && Ym.length > 6) ? Ym[6] : 1;
			break;
		case 2:
			coefficient = (Yp != null && Yp.length > 6) ? Yp[6] : 1;
			break;
		case 3:
			coefficient = (Xm != null && Xm.length > 6) ? Xm[6] : 1;
			break;
		case 4:
			coefficient = (Xp != null && Xp.length > 6) ? Xp[6] : 1;
			break;
		default:
			coefficient = 0;
		}
		return coefficient;
	}
	
	/**
	 * Reads slot 7, and unlike the coefficients it falls back to 0 both for a missing slot and for
	 * an unknown index.
	 */
	public float getV2Threshold(int i) {
		float thresh = 0;
		switch (i) {
		case 0:
			thresh = (Z != null && Z.length > 7) ? Z[7] : 0;
			break;
		case 1:
			thresh = (Ym != null && Ym.length > 7) ? Ym[7] : 0;
			break;
		case 2:
			thresh = (Yp != null && Yp.length > 7) ? Yp[7] : 0;
			break;
		case 3:
			thresh = (Xm != null && Xm.length > 7) ? Xm[7] : 0;
			break;
		case 4:
			thresh = (Xp != null && Xp.length > 7) ? Xp[7] : 0;
			break;
		default:
			break;
		}
		return thresh;
	}
	
	public void setZ(float[] zCoefficients) {
		this.Z = zCoefficients;
	}
	
	public void setYm(float[] yCoefficients) {
		this.Ym = yCoefficients;
	}

	public void setYp(float[] yCoefficients) {
		this.Yp = yCoefficients;
	}
	
	public void setXm(float[] xCoefficients) {
		this.Xm = xCoefficients;
	}

	public void setXp(float[] xCoefficients) {
		this.Xp = xCoefficients;
	}
	
	@Override
	public String toString() {
		// Helmets uses this "manufacturer name" text for display lists and for name lookup in
		// getHelmetID(String), so changing the format breaks those matches.
		return manufacturer + " " + name;
	}

	public int getHelmetID() {
		return helmetID;
	}

	public void setHelmetID(int helmetID) {
		this.helmetID = helmetID;
	}
}

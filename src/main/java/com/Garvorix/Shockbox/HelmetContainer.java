package com.Garvorix.Shockbox;

import java.util.List;

public class HelmetContainer {

	/**
	 * Never assigned here, so getHelmet throws until something fills it.
	 */
	private static List<Helmet> helmets;

	/* Returns the Helmet stored at the given index. */
	public Helmet getHelmet(int helmetID) {
		return helmets.get(helmetID);
	}

}

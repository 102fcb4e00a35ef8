/*
 * Lookup tables linking the API's numeric tag ids to the three UI plates, their spinner and tag
 * icons, and names loaded from resources. Rows are plate id minus one and columns a 0-based
 * position in that plate. Both lookup methods fall back on out-of-range ids instead of throwing.
 */
package com.elvivia.sparchef.apicom;

import android.content.res.Resources;

import com.elvivia.sparchef.R;

public class Tags {
	public final static int[][] PLATE_ICON_RESOURCES =new int[][]{
		//[plate_id-1][0-based id]
		{
			R.drawable.icon_spinner_1_ora,
			R.drawable.icon_spinner_tobb,
			R.drawable.icon_spinner_barmennyi,
			R.drawable.icon_spinner_15_perc,
			R.drawable.icon_spinner_30_perc,
			R.drawable.icon_spinner_45_perc,
		},
		{
			R.drawable.icon_spinner_desszert,
			R.drawable.icon_spinner_eloetel,
			R.drawable.icon_spinner_foetel,
			R.drawable.icon_spinner_fozelek,
			R.drawable.icon_spinner_leves,
			R.drawable.icon_spinner_reggeli,
			R.drawable.icon_spinner_salata,
		},
		{
			R.drawable.icon_spinner_burgonya,
			R.drawable.icon_spinner_csokolade,
			R.drawable.icon_spinner_gyumolcs,
			R.drawable.icon_spinner_hal,
			R.drawable.icon_spinner_marha,
			R.drawable.icon_spinner_sajt,
			R.drawable.icon_spinner_sertes,
			R.drawable.icon_spinner_sutemeny,
			R.drawable.icon_spinner_szarnyas,
			R.drawable.icon_spinner_tejtermek,
			R.drawable.icon_spinner_teszta,
			R.drawable.icon_spinner_tojas,
			R.drawable.icon_spinner_zoldseg,
		}
	};
	
	/**
	 * Row 0 holds seven dish icons and row 1 thirteen ingredient icons, in the same order as rows
	 * 1 and 2 of PLATE_ICON_RESOURCES.
	 */
	public final static int[][] TAG_ICON_RESOURCES =new int[][]{
		//[plate_id-1][0-based id]
		{
			R.drawable.icon_dish_dessert,
			R.drawable.icon_dish_starter,
			R.drawable.icon_dish_main,
			R.drawable.icon_dish_vegetable,
			R.drawable.icon_dish_soup,
			R.drawable.icon_dish_breakfast,
			R.drawable.icon_dish_salad,
		},
		{
			R.drawable.icon_hit_potato,
			R.drawable.icon_hit_chocolate,
			R.drawable.icon_hit_fruit,
			R.drawable.icon_hit_fish,
			R.drawable.icon_hit_beef,
			R.drawable.icon_hit_cheese,
			R.drawable.icon_hit_pork,
			R.drawable.icon_hit_cake,
			R.drawable.icon_hit_poultry,
			R.drawable.icon_hit_milk,
			R.drawable.icon_hit_pasta,
			R.drawable.icon_hit_egg,
			R.drawable.icon_hit_vegetable,
		},
	};
	
	public String[][] plateIconsTexts = new String[PLATE_ICON_RESOURCES.length][];
	
	public final static int[][] PLATE_TAG_IDS_2_API_IDS =new int[][] {
		//[plate_id-1][0-based id]
		{ 5, 6, 1, 2, 3, 4, },
		{ 27, 23, 25, 28, 24, 22, 26, },
		{ 13, 10, 9, 4, 3, 7, 2, 12, 1, 5, 11, 6, 8, },
	};
	
	/**
	 * Indexed by API id 0 to 6 and gives a position in the first plate, e.g. API id 5 gives 0, and
	 * PLATE_TAG_IDS_2_API_IDS[0][0] is 5 again.
	 */
	public final static int[] IDO_API_IDS_2_PLATE_TAG_IDS = {
		-1, 2, 3, 4, 5, 0, 1
	};
	
	/**
	 * Indexed by API id 0 to 28; each pair is {row + 1 in TAG_ICON_RESOURCES, column}, with {-1,
	 * -1} for ids that have no icon, e.g. id 25 gives {1, 2}.
	 */
	public final static int[][] API_IDS_2_PLATE_TAG_IDS = {
		/* 0*/ { -1, -1, },
		/* 1*/ { 2, 8, },
		/* 2*/ { 2, 6, },
		/* 3*/ { 2, 4, },
		/* 4*/ { 2, 3, },
		/* 5*/ { 2, 9, },
		/* 6*/ { 2, 11, },
		/* 7*/ { 2, 5, },
		/* 8*/ { 2, 12, },
		/* 9*/ { 2, 2, },
		/*10*/ { 2, 1, },
		/*11*/ { 2, 10, },
		/*12*/ { 2, 7, },
		/*13*/ { 2, 0, },
		/*14*/ { -1, -1, },
		/*15*/ { -1, -1, },
		/*16*/ { -1, -1, },
		/*17*/ { -1, -1, },
		/*18*/ { -1, -1, },
		/*19*/ { -1, -1, },
		/*20*/ { -1, -1, },
		/*21*/ { -1, -1, },
		/*22*/ { 1, 5, },
		/*23*/ { 1, 1, },
		/*24*/ { 1, 4, },
		/*25*/ { 1, 2, },
		/*26*/ { 1, 6, },
		/*27*/ { 1, 0, },
		/*28*/ { 1, 3, },
	};
	
	public Tags(final Resources res) {
		plateIconsTexts[0]=res.getStringArray(R.array.ido_text_array);
		plateIconsTexts[1]=res.getStringArray(R.array.fogas_text_array);
		plateIconsTexts[2]=res.getStringArray(R.array.alapanyag_text_array);
	}
	
	/**
	 * Ids outside 0 to 6, and id 0 whose entry is -1, throw inside the try and fall back to the
	 * text at position 2.
	 */
	public String getIdoNameByApiTagId(int api_id) {
		try {
			int plate_ido_id=IDO_API_IDS_2_PLATE_TAG_IDS[api_id];
			return plateIconsTexts[0][plate_ido_id];
		} catch (ArrayIndexOutOfBoundsException e) {
			return plateIconsTexts[0][2];
		}
	}
	
	/**
	 * Returns 0 for ids outside 0 to 28 and for {-1, -1} entries; e.g. id 9 maps to {2, 2} and
	 * returns TAG_ICON_RESOURCES[1][2].
	 */
	public static int getIconByApiTagId(int api_id) {
		int icon=0;
		try {
			int[] plate_id=API_IDS_2_PLATE_TAG_IDS[api_id];
			icon=TAG_ICON_RESOURCES[plate_id[0]-1][plate_id[1]];
		} catch (ArrayIndexOutOfBoundsException e) {}
		return icon;
	}
}

/*
 * Serializable wrapper around a list of image URL strings, so the list can travel as an Intent
 * extra.
 */
package com.renvovan.openportal.model;

import java.io.Serializable;
import java.util.ArrayList;

/** 图片地址列表 */
public class EntityList implements Serializable {

	public ArrayList<String> items = new ArrayList<String>();
}

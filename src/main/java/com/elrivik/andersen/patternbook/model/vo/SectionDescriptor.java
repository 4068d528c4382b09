package com.elrivik.andersen.patternbook.model.vo;

import java.io.Serializable;

/**
 * SectionDescriptor holds the metadata describing a section.
 */
public class SectionDescriptor implements Serializable
{
	public String name = null;

	public Integer serverVersion = null;
}

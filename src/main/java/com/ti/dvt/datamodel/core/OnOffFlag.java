package com.ti.dvt.datamodel.core;

/**
 * A flag field that shows whether something is switched on.
 */
public class OnOffFlag extends BooleanFlag
{
}

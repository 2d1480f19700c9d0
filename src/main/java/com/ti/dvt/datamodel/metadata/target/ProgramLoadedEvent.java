package com.ti.dvt.datamodel.metadata.target;

import com.ti.dvt.datamodel.metadata.IMetadata;

/**
 * Tells the processors that a program was (re)loaded on the target, so that
 * they read its symbols again.
 */
public class ProgramLoadedEvent implements IMetadata
{
}

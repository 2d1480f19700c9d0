/*
 * Stand-in for the DVT view layer's IFindService (com.ti.dvt.ui.views, not
 * available here). No line of this library calls a member of it, so it
 * declares none.
 */
package com.ti.dvt.ui.views;

/**
 * The service a view uses to find records of a provider's input.
 */
public interface IFindService
{
}

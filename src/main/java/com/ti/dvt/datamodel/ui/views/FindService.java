package com.ti.dvt.datamodel.ui.views;

import com.ti.dvt.ui.views.IFindService;

/**
 * The data provider's find service. The view layer's IFindService declares no
 * member that this library calls, so it has none of its own.
 */
public class FindService implements IFindService
{
}

/*
 * Stand-in for SmartRefreshLayout's RefreshLayout interface; this project calls none of its members.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
}

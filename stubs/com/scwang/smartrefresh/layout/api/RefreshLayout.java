/* Small replacement for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served): the
 * layout as the listeners receive it. */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
}

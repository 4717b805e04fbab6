// Stand-in for ConvenientBanner's listener.OnItemClickListener (com.bigkoo.convenientbanner, not served by any registry): only what the app uses.
package com.bigkoo.convenientbanner.listener;

/** Called with the position (in the page list) of the banner page that was tapped. */
public interface OnItemClickListener {
    void onItemClick(int position);
}

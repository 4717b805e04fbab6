// Stand-in for ConvenientBanner's holder.CBViewHolderCreator (com.bigkoo.convenientbanner, not served by any registry): only what the app uses.
package com.bigkoo.convenientbanner.holder;

/** Creates a new page holder for each banner page. */
public interface CBViewHolderCreator<H> {
    H createHolder();
}

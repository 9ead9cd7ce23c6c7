package com.briralin.presley.songsapp;

/**
 * Receives the outcome of an item's stream lookup for the item captured at construction, and
 * forwards it to the owning activity.
 */
final class Audio502739$16 implements ItemSelector.ItemSelectionListener
{
	Audio502739$16(final Audio502739 audio502739, final AudioItem audioitem)
	{
		super();
		outer = audio502739;
		item = audioitem;
	}

	@Override
	public final void onMetadata(final ShoutcastMetadata metadata)
	{
        outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFailure(final String url, int code)
	{
		// Only codes -3 and -1 record the failing URL; every other code is dropped without
		// effect.
		switch (code)
		{
		default:
			return;
		case -3:
		case -1:
			outer.lastBadUrl = url;
			break;
		}
	}

	final Audio502739 outer;
	final AudioItem item;
}

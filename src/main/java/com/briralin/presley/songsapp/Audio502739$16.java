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
		this$0 = audio502739;
		item = audioitem;
	}

	@Override
	public final void onMetadata(final ShoutcastMetadata metadata)
	{
        this$0.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFailure(final String text, int code)
	{
		// Only codes -3 and -1 record the failing text; every other code is dropped without
		// effect.
		switch (code)
		{
		default:
			return;
		case -3:
		case -1:
			this$0.lastBadUrl = text;
			break;
		}
	}

	final Audio502739 this$0;
	final AudioItem item;
}

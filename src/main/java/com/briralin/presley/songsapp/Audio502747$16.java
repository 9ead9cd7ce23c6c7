package com.briralin.presley.songsapp;

/**
 * Receives the outcome of an item's stream lookup for the captured item and forwards it to the
 * owning activity.
 */
final class Audio502747$16 implements ItemSelector.ItemSelectionListener
{
	Audio502747$16(final Audio502747 audio502747, final AudioItem audioitem)
	{
		super();
		outer = audio502747;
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
		// Only codes -3 and -1 store the URL in lastBadUrl; every other code is ignored.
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

	final Audio502747 outer;
	final AudioItem item;
}

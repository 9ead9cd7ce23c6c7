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
		this$0 = audio502747;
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
		// Only codes -3 and -1 store the text in lastHtml; every other code is ignored.
		switch (code)
		{
		default:
			return;
		case -3:
		case -1:
			this$0.lastHtml = text;
			break;
		}
	}

	final Audio502747 this$0;
	final AudioItem item;
}

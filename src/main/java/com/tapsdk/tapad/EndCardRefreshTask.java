package com.tapsdk.tapad;

/**
 * Relabels the end card's action button for the current download state.
 */
public final class EndCardRefreshTask implements Runnable {
    private final EndCardHolder holder;

    public EndCardRefreshTask(EndCardHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.actionView.setText(new ActionTextProvider(holder.actionView.getContext(),
                holder.adController, holder.adInfo).getText());
    }
}

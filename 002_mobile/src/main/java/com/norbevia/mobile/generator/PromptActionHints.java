/*
 * Holds three flags saying whether the back, next and finish actions are allowed, each readable
 * and writable on its own.
 */
package com.norbevia.mobile.generator;

public class PromptActionHints implements IPromptActionHints {
    private boolean canBack;
    private boolean canNext;
    private boolean canFinish;

    /**
     * All three actions start allowed, so a caller only needs to switch off the ones that don't
     * apply.
     */
    public PromptActionHints() {
        canBack = true;
        canNext = true;
        canFinish = true;
    }

    public boolean getCanBack() {
        return canBack;
    }

    public boolean getCanFinish() {
        return canFinish;
    }

    public boolean getCanNext() {
        return canNext;
    }

    public void setCanBack(final boolean canBack) {
        this.canBack = canBack;
    }

    public void setCanFinish(final boolean canFinish) {
        this.canFinish = canFinish;
    }

    public void setCanNext(final boolean canNext) {
        this.canNext = canNext;
    }
}

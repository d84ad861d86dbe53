/*
 * Tracks one card transaction through NOT_INIT, START_GET_CARD (with EXPIRED as a pause before
 * resume), GOT_CARD, START_GO_ON_CHIP, WENT_ON_CHIP and FINISH, ending in SUCCESS, ERROR or ABORT
 * until clear() returns it to NOT_INIT. Each transition method calls move() under the lock, which
 * changes the state only when the current one is in its allowed set, and then passes the result to
 * tell(), whose return value the caller gets. The card type, transaction type, error code and
 * waiting-online flag are set beside these transitions and reset only by clear().
 */
package com.alnolix.lar.bc.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.EnumSet;
import java.util.Set;

/**
 * The state of a card transaction, shared by commands and kernel callbacks. Each change is told to the
 * listener after the state lock is released, since the listener may wait for the kernel.
 */
public class CardStateMachine {
    private static final Logger LOG = LoggerFactory.getLogger("CardStateMachine");

    public enum CardStatus {
        NOT_INIT, START_GET_CARD, EXPIRED, GOT_CARD, START_GO_ON_CHIP, WENT_ON_CHIP, FINISH, SUCCESS, ERROR, ABORT
    }

    public enum CardType {
        CHIP, MAG, CLESS
    }

    public enum TransType {
        ONLINE, OFFLINE
    }

    public interface CardStateMachineListener {
        void on(CardStatus from, CardStatus to);
    }

    /**
     * The states error() and abort() may leave; after SUCCESS, ERROR or ABORT both return false,
     * so a second error() cannot overwrite the stored code.
     */
    private static final Set<CardStatus> ACTIVE = EnumSet.of(CardStatus.START_GET_CARD, CardStatus.EXPIRED,
            CardStatus.GOT_CARD, CardStatus.START_GO_ON_CHIP, CardStatus.WENT_ON_CHIP, CardStatus.FINISH);

    /** Not running a command (START_GET_CARD, EXPIRED, START_GO_ON_CHIP, FINISH). */
    private static final Set<CardStatus> IDLE = EnumSet.complementOf(EnumSet.of(CardStatus.START_GET_CARD,
            CardStatus.EXPIRED, CardStatus.START_GO_ON_CHIP, CardStatus.FINISH));

    private final CardStateMachineListener listener;
    private final Object lock = new Object();
    private CardStatus state = CardStatus.NOT_INIT;
    private CardType cardType;
    private TransType transType;
    /**
     * Set only by error() and reset to 0 only by clear(), so it still holds the code after ERROR
     * until the next clear().
     */
    private int error;
    /**
     * Set only by awaitOnline() during START_GO_ON_CHIP; wentOnChip() leaves it as it is, and
     * gotCard() or clear() resets it.
     */
    private boolean waitingOnline;

    public CardStateMachine(CardStateMachineListener listener) {
        this.listener = listener;
    }

    /** Moves to 'to' when the state is one of 'from'; returns the state left, or null. Lock held. */
    private CardStatus move(Set<CardStatus> from, CardStatus to) {
        CardStatus was = state;
        // A refused move leaves the state untouched; an accepted one returns the previous state,
        // which may equal 'to', as clear() from NOT_INIT shows.
        if (!from.contains(was)) {
            return null;
        }
        state = to;
        return was;
    }

    private CardStatus move(CardStatus from, CardStatus to) {
        return move(EnumSet.of(from), to);
    }

    /** Tells the listener of a change made (from not null); call without the lock. */
    private boolean tell(CardStatus from, CardStatus to) {
        // Null means move() refused, so the listener hears nothing and the caller gets false.
        if (from == null) {
            return false;
        }
        LOG.debug("{} -> {}", from, to);
        // Other threads may already have moved the state again, so 'to' need not be the current
        // state when the listener runs.
        listener.on(from, to);
        return true;
    }

    /** Back to NOT_INIT unless a command runs. */
    public boolean clear() {
        CardStatus from;
        synchronized (lock) {
            // IDLE holds NOT_INIT, GOT_CARD, WENT_ON_CHIP, SUCCESS, ERROR and ABORT; from the
            // other four states clear() returns false and changes nothing.
            from = move(IDLE, CardStatus.NOT_INIT);
            if (from == null) {
                return false;
            }
            cardType = null;
            transType = null;
            error = 0;
            waitingOnline = false;
        }
        // From NOT_INIT the fields are still reset and true is returned, but no listener call is
        // made.
        if (from != CardStatus.NOT_INIT) {
            tell(from, CardStatus.NOT_INIT);
        }
        return true;
    }

    /** A command runs: clear() would refuse. */
    public boolean isBusy() {
        return !IDLE.contains(getState());
    }

    public boolean startGetCard() {
        CardStatus from;
        synchronized (lock) {
            // Only from NOT_INIT, so a second call without clear() returns false.
            from = move(CardStatus.NOT_INIT, CardStatus.START_GET_CARD);
        }
        return tell(from, CardStatus.START_GET_CARD);
    }

    /** The tables are out of date: the card read waits for resume(). */
    public boolean expired() {
        CardStatus from;
        synchronized (lock) {
            from = move(CardStatus.START_GET_CARD, CardStatus.EXPIRED);
        }
        return tell(from, CardStatus.EXPIRED);
    }

    public boolean canResume() {
        return getState() == CardStatus.EXPIRED;
    }

    public boolean resume() {
        CardStatus from;
        synchronized (lock) {
            from = move(CardStatus.EXPIRED, CardStatus.START_GET_CARD);
        }
        return tell(from, CardStatus.START_GET_CARD);
    }

    public boolean gotCard(CardType type) {
        CardStatus from;
        synchronized (lock) {
            // A card reported while EXPIRED is refused until resume() moves back to
            // START_GET_CARD.
            from = move(CardStatus.START_GET_CARD, CardStatus.GOT_CARD);
            if (from != null) {
                cardType = type;
                waitingOnline = false;
            }
        }
        return tell(from, CardStatus.GOT_CARD);
    }

    public boolean canGoOnChip() {
        return getState() == CardStatus.GOT_CARD;
    }

    public boolean startGoOnChip() {
        CardStatus from;
        synchronized (lock) {
            from = move(CardStatus.GOT_CARD, CardStatus.START_GO_ON_CHIP);
        }
        return tell(from, CardStatus.START_GO_ON_CHIP);
    }

    public boolean isGoingChip() {
        return getState() == CardStatus.START_GO_ON_CHIP;
    }

    /** While going on chip: the kernel waits for the host's answer. */
    public void awaitOnline() {
        synchronized (lock) {
            // Outside START_GO_ON_CHIP the call is ignored and the listener is not told.
            if (state == CardStatus.START_GO_ON_CHIP) {
                waitingOnline = true;
            }
        }
    }

    public boolean isWaitingOnline() {
        synchronized (lock) {
            return waitingOnline;
        }
    }

    public boolean wentOnChip(TransType type) {
        CardStatus from;
        synchronized (lock) {
            from = move(CardStatus.START_GO_ON_CHIP, CardStatus.WENT_ON_CHIP);
            if (from != null) {
                transType = type;
            }
        }
        return tell(from, CardStatus.WENT_ON_CHIP);
    }

    public boolean isOnline() {
        synchronized (lock) {
            // Needs both: after success() the transaction type is still ONLINE, but this returns
            // false.
            return transType == TransType.ONLINE
                    && (state == CardStatus.WENT_ON_CHIP || state == CardStatus.FINISH);
        }
    }

    public boolean canFinish() {
        return getState() == CardStatus.WENT_ON_CHIP;
    }

    public boolean finish() {
        CardStatus from;
        synchronized (lock) {
            from = move(CardStatus.WENT_ON_CHIP, CardStatus.FINISH);
        }
        return tell(from, CardStatus.FINISH);
    }

    public boolean success() {
        CardStatus from;
        synchronized (lock) {
            // Allowed from GOT_CARD, so a transaction can succeed without going on chip, but not
            // from START_GO_ON_CHIP or START_GET_CARD.
            from = move(EnumSet.of(CardStatus.GOT_CARD, CardStatus.WENT_ON_CHIP, CardStatus.FINISH),
                    CardStatus.SUCCESS);
        }
        return tell(from, CardStatus.SUCCESS);
    }

    /** From an active state: keeps the code; the listener gets the state left. */
    public boolean error(int code) {
        CardStatus from;
        synchronized (lock) {
            from = move(ACTIVE, CardStatus.ERROR);
            if (from != null) {
                error = code;
            }
        }
        return tell(from, CardStatus.ERROR);
    }

    public boolean abort() {
        CardStatus from;
        synchronized (lock) {
            // Leaves the error code as it was.
            from = move(ACTIVE, CardStatus.ABORT);
        }
        return tell(from, CardStatus.ABORT);
    }

    public CardStatus getState() {
        // Reading under the lock makes values written inside the synchronized blocks visible to
        // the calling thread.
        synchronized (lock) {
            return state;
        }
    }

    public CardType getCardType() {
        synchronized (lock) {
            return cardType;
        }
    }

    public TransType getTransType() {
        synchronized (lock) {
            return transType;
        }
    }

    public int getError() {
        synchronized (lock) {
            return error;
        }
    }

    /**
     * False while EXPIRED, although the card read has not ended.
     */
    public boolean isGettingCard() {
        return getState() == CardStatus.START_GET_CARD;
    }
}

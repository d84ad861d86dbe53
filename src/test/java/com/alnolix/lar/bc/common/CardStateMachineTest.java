/*
 * Checks the card transaction state machine. Each test drives a fresh machine through its
 * transition methods and asserts which calls are accepted (true) and which are refused (false). It
 * then compares the listener's record of "from>to" pairs against the expected path, so the record
 * also shows that refused moves never reach the listener. The last test checks that the listener
 * runs while the machine does not hold a lock its own transitions need, by driving the machine
 * from another thread inside the callback.
 */
package com.alnolix.lar.bc.common;

import static com.alnolix.lar.bc.common.CardStateMachine.CardStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alnolix.lar.bc.common.CardStateMachine.CardType;
import com.alnolix.lar.bc.common.CardStateMachine.TransType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CardStateMachineTest {

    /**
     * Filled by the listener below. JUnit builds a new test object for each test method, so every
     * test starts with an empty list.
     */
    private final List<String> told = new ArrayList<>();
    /**
     * Each accepted transition appends "FROM>TO" using the enum names, which is the form the
     * expected lists compare against.
     */
    private final CardStateMachine sm = new CardStateMachine((from, to) -> told.add(from + ">" + to));

    @Test
    public void chipOnlineRunsGetGoOnChipAndFinish() {
        // clear is accepted on a new machine, yet the expected list has no NOT_INIT>NOT_INIT
        // entry, so clearing from the initial state is not reported.
        assertTrue(sm.clear());
        assertTrue(sm.startGetCard());
        assertTrue(sm.isGettingCard());
        assertTrue(sm.gotCard(CardType.CHIP));
        assertTrue(sm.startGoOnChip());
        // awaitOnline comes before wentOnChip(ONLINE). The later asserts expect isOnline after the
        // chip step and isWaitingOnline after finish.
        sm.awaitOnline();
        assertTrue(sm.wentOnChip(TransType.ONLINE));
        assertTrue(sm.isOnline());
        assertTrue(sm.finish());
        assertTrue(sm.isWaitingOnline());
        // From FINISH, success moves to SUCCESS. The card type and transaction type stay readable
        // until clear.
        assertTrue(sm.success());
        assertEquals(CardType.CHIP, sm.getCardType());
        assertEquals(TransType.ONLINE, sm.getTransType());
        // Clearing from SUCCESS returns to NOT_INIT and resets the transaction type to null and
        // the waiting-online flag to false.
        assertTrue(sm.clear());
        assertFalse(sm.isWaitingOnline());
        assertNull(sm.getTransType());
        assertEquals(Arrays.asList("NOT_INIT>START_GET_CARD", "START_GET_CARD>GOT_CARD",
                "GOT_CARD>START_GO_ON_CHIP", "START_GO_ON_CHIP>WENT_ON_CHIP", "WENT_ON_CHIP>FINISH",
                "FINISH>SUCCESS", "SUCCESS>NOT_INIT"), told);
    }

    @Test
    public void transitionsOutOfOrderAreRefusedAndNotTold() {
        // On a new machine, gotCard, success, error and abort are all refused, and none of them
        // adds to told.
        assertFalse(sm.gotCard(CardType.MAG));
        assertFalse(sm.success());
        assertFalse(sm.error(40));
        assertFalse(sm.abort());
        // The return values are ignored here; these calls only set up the state that the next
        // assertions probe.
        sm.startGetCard();
        assertFalse(sm.startGoOnChip());
        assertFalse(sm.finish());
        assertFalse(sm.clear());            // a card read runs
        // expired is allowed from START_GET_CARD. From EXPIRED the read can be resumed, but the
        // machine still cannot be cleared.
        assertTrue(sm.expired());
        assertTrue(sm.canResume());
        assertFalse(sm.clear());
        // resume goes EXPIRED>START_GET_CARD, as the expected list shows.
        assertTrue(sm.resume());
        sm.gotCard(CardType.CLESS);
        assertTrue(sm.canGoOnChip());
        // wentOnChip needs START_GO_ON_CHIP first, so from GOT_CARD it is refused.
        assertFalse(sm.wentOnChip(TransType.OFFLINE));
        sm.startGoOnChip();
        assertFalse(sm.clear());            // going on chip
        sm.wentOnChip(TransType.OFFLINE);
        // An OFFLINE result without awaitOnline leaves both online flags false. canFinish is only
        // queried, and finish is not called again after its earlier refusal, so no FINISH entry is
        // expected.
        assertFalse(sm.isOnline());
        assertFalse(sm.isWaitingOnline());
        assertTrue(sm.canFinish());
        assertEquals(Arrays.asList("NOT_INIT>START_GET_CARD", "START_GET_CARD>EXPIRED", "EXPIRED>START_GET_CARD",
                "START_GET_CARD>GOT_CARD", "GOT_CARD>START_GO_ON_CHIP", "START_GO_ON_CHIP>WENT_ON_CHIP"), told);
    }

    @Test
    public void errorAndAbortLeaveActiveStatesOnly() {
        sm.startGetCard();
        // error is accepted from START_GET_CARD and keeps its code. Once in ERROR, a second error
        // and an abort are both refused, and the first code, 70, stays.
        assertTrue(sm.error(70));
        assertFalse(sm.error(40));
        assertFalse(sm.abort());
        assertEquals(70, sm.getError());
        // clear from ERROR is accepted and resets the error code to 0.
        assertTrue(sm.clear());
        assertEquals(0, sm.getError());
        sm.startGetCard();
        sm.expired();
        // abort is accepted from EXPIRED, and getState then reports ABORT.
        assertTrue(sm.abort());
        assertEquals(ABORT, sm.getState());
        assertEquals(Arrays.asList("NOT_INIT>START_GET_CARD", "START_GET_CARD>ERROR", "ERROR>NOT_INIT",
                "NOT_INIT>START_GET_CARD", "START_GET_CARD>EXPIRED", "EXPIRED>ABORT"), told);
    }

    @Test
    public void listenerIsToldWithoutTheLock() throws Exception {
        AtomicBoolean inTime = new AtomicBoolean();
        // A one-element array lets the lambda reach the machine it is handed to, because a local
        // captured by a lambda must be effectively final.
        CardStateMachine[] m = new CardStateMachine[1];
        m[0] = new CardStateMachine((from, to) -> {
            if (to == GOT_CARD) {
                // the listener waits for another thread that drives the machine
                Thread t = new Thread(() -> m[0].startGoOnChip());
                t.start();
                try {
                    t.join(2000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
                // inTime is true only if the other thread finished within the wait.
                inTime.set(!t.isAlive());
            }
        });
        m[0].startGetCard();
        m[0].gotCard(CardType.CHIP);
        assertTrue(inTime.get());
        // The inner thread made the GOT_CARD>START_GO_ON_CHIP move while the GOT_CARD notification
        // was still running.
        assertEquals(START_GO_ON_CHIP, m[0].getState());
    }
}

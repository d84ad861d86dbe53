/*
 * Runs under Robolectric to check the Java peer classes of managed types. When such a class is
 * constructed, or created as a service, it must record an activation in TypeManager holding the
 * managed type name, a constructor signature string and the constructor arguments.
 * Runtime.registered must return the method registration string for a type. Each test creates a
 * peer and then uses assertActivated to search the recorded activations for that exact instance.
 */
package melmedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import crc64d32c6045c1ac346b.CardServiceAndroid;
import crc64d32c6045c1ac346b.PrinterServiceAndroid;
import melvovio.ExtendedEntryRenderer;
import melvovio.SearchPageRenderer;
import mono.android.Runtime;
import mono.android.TypeManager;
import mono.com.ingenico.lar.bc.common.CardStateMachine_CardStateMachineListenerImplementor;

/** Job 17: the app's peers register with the Mono runtime and activate their managed twins. */
@RunWith(RobolectricTestRunner.class)
public class AppPeersTest {
    /**
     * Assembly suffix appended to every application type name.
     */
    private static final String APP = ", ComandaEletronica.Android";
    /**
     * Signature strings list the managed parameter types as "type, assembly" and join them with
     * ':'. ATTRS is the two-parameter form.
     */
    private static final String CTX = "Android.Content.Context, Mono.Android";
    private static final String ATTRS = CTX + ":Android.Util.IAttributeSet, Mono.Android";

    /**
     * Matches by identity (==), so only the record for this very object counts. The first match is
     * checked and ends the search, and no match throws AssertionError like a failed assertion.
     */
    private static void assertActivated(Object instance, String type, String signature, Object... args) {
        for (TypeManager.Activation a : TypeManager.activations()) {
            if (a.instance() == instance) {
                assertEquals(type, a.managedType());
                assertEquals(signature, a.signature());
                assertArrayEquals(args, a.args());
                return;
            }
        }
        throw new AssertionError("not activated: " + instance);
    }

    @Test
    public void servicesHandOutActivatedBinders() {
        String cardService = "ComandaEletronica.Droid.Services.CardServiceAndroid" + APP;
        // create runs the service's onCreate through Robolectric's controller, and get returns the
        // service instance.
        CardServiceAndroid card = Robolectric.buildService(CardServiceAndroid.class).create().get();
        IBinder cardBinder = card.onBind(new Intent());
        // The binder must be of this package's CardBinder class. It must itself be activated with
        // the service's type name as its signature and the service as its argument.
        assertTrue(cardBinder instanceof CardBinder);
        // The service activates with an empty signature and no arguments.
        assertActivated(card, cardService, "");
        assertActivated(cardBinder, "ComandaEletronica.Droid.Binders.CardBinder" + APP, cardService, card);
        // Only the prefix is checked: the string starts with the onBind entry, given as its Java
        // name followed by its JNI descriptor.
        assertTrue(Runtime.registered(cardService).startsWith("n_onBind:(Landroid/content/Intent;)Landroid/os/IBinder;"));

        String printerService = "ComandaEletronica.Droid.Services.PrinterServiceAndroid" + APP;
        PrinterServiceAndroid printer = Robolectric.buildService(PrinterServiceAndroid.class).create().get();
        IBinder printerBinder = printer.onBind(new Intent());
        assertTrue(printerBinder instanceof PrinterBinder);
        assertActivated(printer, printerService, "");
        assertActivated(printerBinder, "ComandaEletronica.Droid.Binders.PrinterBinder" + APP, printerService, printer);
    }

    @Test
    public void renderersActivateWithTheirConstructorSignatures() {
        // Robolectric's application object serves as the Context for the renderer constructors.
        Context ctx = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        String entry = "ComandaEletronica.Droid.Renderer.ExtendedEntryRenderer" + APP;
        String page = "ComandaEletronica.Droid.Renderer.SearchPageRenderer" + APP;

        // Each of the three constructor overloads must report its own signature and exactly its
        // own arguments. The int 0 is boxed to Integer and compared by equals in
        // assertArrayEquals.
        assertActivated(new ExtendedEntryRenderer(ctx), entry, CTX, ctx);
        assertActivated(new ExtendedEntryRenderer(ctx, attrs), entry, ATTRS, ctx, attrs);
        assertActivated(new ExtendedEntryRenderer(ctx, attrs, 0), entry, ATTRS + ":System.Int32, mscorlib", ctx, attrs, 0);
        assertActivated(new SearchPageRenderer(ctx), page, CTX, ctx);
        assertActivated(new SearchPageRenderer(ctx, attrs), page, ATTRS, ctx, attrs);
        assertActivated(new SearchPageRenderer(ctx, attrs, 0), page, ATTRS + ":System.Int32, mscorlib", ctx, attrs, 0);
    }

    @Test
    public void listenerImplementorRegistersItsHandler() {
        String type = "Com.Ingenico.Lar.BC.Common.CardStateMachine+ICardStateMachineListenerImplementor, IngenicoPrinterLibrary";
        // Constructed directly, with no Android lifecycle involved.
        Object listener = new CardStateMachine_CardStateMachineListenerImplementor();
        assertActivated(listener, type, "");
        // The registration for the listener's two-argument on method must open the string. The JNI
        // descriptor writes the nested CardStatus enum with $.
        assertTrue(Runtime.registered(type).startsWith("n_on:(Lcom/alnolix/lar/bc/common/CardStateMachine$CardStatus;"
                + "Lcom/alnolix/lar/bc/common/CardStateMachine$CardStatus;)V:GetOn_"));
    }
}

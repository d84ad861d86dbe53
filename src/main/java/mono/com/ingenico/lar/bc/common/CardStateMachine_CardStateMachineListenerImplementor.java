/*
 * Implements a CardStateMachine listener in Java and forwards each callback to managed code. The
 * static block registers the n_on handler with the Mono runtime, the constructor activates the
 * managed implementor, and on passes both card statuses straight to the native method.
 */
package mono.com.ingenico.lar.bc.common;

public class CardStateMachine_CardStateMachineListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.alnolix.lar.bc.common.CardStateMachine.CardStateMachineListener
{
	public static final String __md_methods;
	static {
		// Each entry gives the Java name, JNI signature, managed handler name and invoker type,
		// separated by colons; this signature takes two CardStatus values and returns void.
		__md_methods = 
			"n_on:(Lcom/alnolix/lar/bc/common/CardStateMachine$CardStatus;Lcom/alnolix/lar/bc/common/CardStateMachine$CardStatus;)V:GetOn_Lcom_alnolix_lar_bc_common_CardStateMachine_CardStatus_Lcom_alnolix_lar_bc_common_CardStateMachine_CardStatus_Handler:Com.Ingenico.Lar.BC.Common.CardStateMachine/ICardStateMachineListenerInvoker, IngenicoPrinterLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Ingenico.Lar.BC.Common.CardStateMachine+ICardStateMachineListenerImplementor, IngenicoPrinterLibrary", CardStateMachine_CardStateMachineListenerImplementor.class, __md_methods);
	}


	public CardStateMachine_CardStateMachineListenerImplementor ()
	{
		super ();
		if (getClass () == CardStateMachine_CardStateMachineListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Ingenico.Lar.BC.Common.CardStateMachine+ICardStateMachineListenerImplementor, IngenicoPrinterLibrary", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void on (com.alnolix.lar.bc.common.CardStateMachine.CardStatus firstStatus, com.alnolix.lar.bc.common.CardStateMachine.CardStatus secondStatus)
	{
		// No work happens in Java; the call and its arguments, nulls included, go unchanged to the
		// managed handler.
		n_on (firstStatus, secondStatus);
	}

	private native void n_on (com.alnolix.lar.bc.common.CardStateMachine.CardStatus firstStatus, com.alnolix.lar.bc.common.CardStateMachine.CardStatus secondStatus);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}

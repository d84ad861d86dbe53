/*
 * Lets a managed binder type act as an android.os.Binder through the Mono runtime. The static
 * block registers the class, each constructor activates the managed object, and refList keeps Java
 * objects alive on its behalf.
 */
package melmedor;

public class CardBinder
	extends android.os.Binder
	implements
		mono.android.IGCUserPeer
{
	/**
	 * The method table is empty, so no Java method here is routed to managed code.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("ComandaEletronica.Droid.Binders.CardBinder, ComandaEletronica.Android", CardBinder.class, __md_methods);
	}


	public CardBinder ()
	{
		super ();
		// Activation runs only for this exact class; a subclass instance fails the test and skips
		// it here.
		if (getClass () == CardBinder.class)
			mono.android.TypeManager.Activate ("ComandaEletronica.Droid.Binders.CardBinder, ComandaEletronica.Android", "", this, new java.lang.Object[] {  });
	}


	public CardBinder (crc64d32c6045c1ac346b.CardServiceAndroid service)
	{
		super ();
		if (getClass () == CardBinder.class)
			mono.android.TypeManager.Activate ("ComandaEletronica.Droid.Binders.CardBinder, ComandaEletronica.Android", "ComandaEletronica.Droid.Services.CardServiceAndroid, ComandaEletronica.Android", this, new java.lang.Object[] { service });
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily, on the first added reference.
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

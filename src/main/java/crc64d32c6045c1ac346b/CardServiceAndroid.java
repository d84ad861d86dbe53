package crc64d32c6045c1ac346b;

/**
 * Service peer of the managed CardServiceAndroid; binding it hands out a CardBinder for this service.
 */
public class CardServiceAndroid
	extends android.app.Service
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Each entry is name:signature:handler, ending in a newline; it ties the Java override to
		// its managed handler.
		__md_methods = 
			"n_onBind:(Landroid/content/Intent;)Landroid/os/IBinder;:GetOnBind_Landroid_content_Intent_Handler\n" +
			"";
		// Runs once, when the class is initialised, before any instance exists.
		mono.android.Runtime.register ("ComandaEletronica.Droid.Services.CardServiceAndroid, ComandaEletronica.Android", CardServiceAndroid.class, __md_methods);
	}


	public CardServiceAndroid ()
	{
		super ();
		// Only this exact class activates its managed peer; a subclass does its own activation.
		if (getClass () == CardServiceAndroid.class)
			mono.android.TypeManager.Activate ("ComandaEletronica.Droid.Services.CardServiceAndroid, ComandaEletronica.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public android.os.IBinder onBind (android.content.Intent p0)
	{
		// The managed override returns this binder; it is built here so binding works without it.
		return new melmedor.CardBinder (this);
	}

	/**
	 * Holds objects added by the runtime so this peer keeps them reachable until they are cleared.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created on first use.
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

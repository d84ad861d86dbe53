/*
 * The same peer pattern, here for a printer binder. It registers with the Mono runtime on class
 * load and activates its managed counterpart from a constructor that can take a
 * PrinterServiceAndroid.
 */
package melmedor;

public class PrinterBinder
	extends android.os.Binder
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("ComandaEletronica.Droid.Binders.PrinterBinder, ComandaEletronica.Android", PrinterBinder.class, __md_methods);
	}


	public PrinterBinder ()
	{
		super ();
		if (getClass () == PrinterBinder.class)
			mono.android.TypeManager.Activate ("ComandaEletronica.Droid.Binders.PrinterBinder, ComandaEletronica.Android", "", this, new java.lang.Object[] {  });
	}


	public PrinterBinder (crc64d32c6045c1ac346b.PrinterServiceAndroid service)
	{
		super ();
		// The service argument goes to the managed constructor whose parameter type is named in
		// the signature string; subclasses skip this exact-class check.
		if (getClass () == PrinterBinder.class)
			mono.android.TypeManager.Activate ("ComandaEletronica.Droid.Binders.PrinterBinder, ComandaEletronica.Android", "ComandaEletronica.Droid.Services.PrinterServiceAndroid, ComandaEletronica.Android", this, new java.lang.Object[] { service });
	}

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
		// Does nothing when no reference was ever added, since the list is then still null.
		if (refList != null)
			refList.clear ();
	}
}

/*
 * Java peer of a managed entry renderer built on crc643f46942d9dd1fff9.EntryRenderer. Each of the
 * three constructors first calls the matching superclass constructor, then activates the managed
 * object with a matching signature string. The reference hooks keep Java objects held on behalf of
 * the managed side.
 */
package melvovio;

public class ExtendedEntryRenderer
	extends crc643f46942d9dd1fff9.EntryRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Registration happens once, when the class is first loaded, before any constructor runs.
		mono.android.Runtime.register ("ComandaEletronica.Droid.Renderer.ExtendedEntryRenderer, ComandaEletronica.Android", ExtendedEntryRenderer.class, __md_methods);
	}


	public ExtendedEntryRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == ExtendedEntryRenderer.class)
			mono.android.TypeManager.Activate ("ComandaEletronica.Droid.Renderer.ExtendedEntryRenderer, ComandaEletronica.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public ExtendedEntryRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// Parameter types in the signature are colon-separated and follow the order of the Object
		// array: Context, then IAttributeSet.
		if (getClass () == ExtendedEntryRenderer.class)
			mono.android.TypeManager.Activate ("ComandaEletronica.Droid.Renderer.ExtendedEntryRenderer, ComandaEletronica.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public ExtendedEntryRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		// The int defStyle is boxed into an Integer in the argument array and matched to
		// System.Int32 in the signature.
		if (getClass () == ExtendedEntryRenderer.class)
			mono.android.TypeManager.Activate ("ComandaEletronica.Droid.Renderer.ExtendedEntryRenderer, ComandaEletronica.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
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
		if (refList != null)
			refList.clear ();
	}
}

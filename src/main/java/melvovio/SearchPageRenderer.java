/*
 * Java peer of a managed search page renderer built on crc643f46942d9dd1fff9.PageRenderer,
 * registered with the Mono runtime at class load. The three constructors mirror the superclass
 * ones, and each passes its arguments to TypeManager.Activate only when the object is exactly this
 * class.
 */
package melvovio;

public class SearchPageRenderer
	extends crc643f46942d9dd1fff9.PageRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("ComandaEletronica.Droid.Renderer.SearchPageRenderer, ComandaEletronica.Android", SearchPageRenderer.class, __md_methods);
	}


	public SearchPageRenderer (android.content.Context context)
	{
		super (context);
		// A subclass instance fails this test and skips activation here.
		if (getClass () == SearchPageRenderer.class)
			mono.android.TypeManager.Activate ("ComandaEletronica.Droid.Renderer.SearchPageRenderer, ComandaEletronica.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public SearchPageRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == SearchPageRenderer.class)
			mono.android.TypeManager.Activate ("ComandaEletronica.Droid.Renderer.SearchPageRenderer, ComandaEletronica.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public SearchPageRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		if (getClass () == SearchPageRenderer.class)
			mono.android.TypeManager.Activate ("ComandaEletronica.Droid.Renderer.SearchPageRenderer, ComandaEletronica.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}

	/**
	 * Holds objects passed to monodroidAddReference so they stay reachable from Java until
	 * monodroidClearReferences empties the list.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Duplicates are kept; adding the same object twice stores it twice.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing keeps the list object so it can be reused for later references.
		if (refList != null)
			refList.clear ();
	}
}

package com.teltevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.Phrase;

import pl.droidsonroids.gif.GifDrawable;

public class IconData implements IImageSpanFactory {
	
	public static final int EMPTY_EMOJI_CODEPOINT = -1;

	/**
	 * Fallback text for icons with no emoji codepoint; built from a code point above U+FFFF, so it
	 * is a surrogate pair of two chars, not one.
	 */
	private static final String DEFAULT_UNICODE_REPRESENTATION = 
			new String(new int[]{Integer.parseInt("1f6c5", 16)}, 0, 1);
	
	public int id;
	public String family;
	public ITeltevikImageSpan.AssetProvider assetProvider;
	public AssetType assetType;
	public Phrase primaryPhrase;
	/**
	 * Both codepoints stay EMPTY_EMOJI_CODEPOINT until extractUnicodeRepresentation parses a
	 * value; the second is set only when the first is.
	 */
	public int firstEmojiCodepoint = EMPTY_EMOJI_CODEPOINT;
	public int secondEmojiCodepoint = EMPTY_EMOJI_CODEPOINT;
	public boolean isLocked;
	public Object iconSelectionTag;

	private final boolean animated;

	public static final String ANIMATED_EXTENSION = ".gif";
	private static final String EXTENSION = ".png";
	private static final String TAG = "TeltevikIconData";
	
	/**
	 * Width or height argument equal to this means "use the drawable's intrinsic size" in
	 * getIconWidth/getIconHeight.
	 */
	private static final double USE_INTRINSIC_SIZE = 0;

	public IconData(int id, String family, boolean locked,
			Phrase primaryPhrase, String unicodeRepresentation, AssetType assetType, ITeltevikImageSpan.AssetProvider assetProvider,
			boolean animated) {
		this.id = id;
		this.family = family;
		this.isLocked = locked;
		this.primaryPhrase = primaryPhrase;
		this.assetType = assetType;
		this.assetProvider = assetProvider;
		this.animated = animated;
		extractUnicodeRepresentation(unicodeRepresentation);
	}

	/**
	 * Copy constructor passes null as the unicode string so nothing is re-parsed, then copies the
	 * already parsed codepoints directly.
	 */
	protected IconData(IconData iconData) {
		this(iconData.id, iconData.family, iconData.isLocked, iconData.primaryPhrase, null, iconData.assetType, iconData.assetProvider,
				iconData.animated);
		this.firstEmojiCodepoint = iconData.firstEmojiCodepoint;
		this.secondEmojiCodepoint = iconData.secondEmojiCodepoint;
		this.iconSelectionTag = iconData.iconSelectionTag;
	}

	public boolean isInFamily(String family) {
		return this.family.equalsIgnoreCase(family);
	}

	public boolean isLocked() {
		return isLocked;
	}

	public boolean isEmoji() {
		return assetType == AssetType.Emoji;
	}

	public boolean isAnimated() {
		return animated;
	}
	public boolean hasEmojiFallback() {
		return firstEmojiCodepoint != EMPTY_EMOJI_CODEPOINT;
	}

	/**
	 * Return emoji representation of the specific icon in a unicode string.
	 * Note: \uD83D\uDEC4 for example displays: 🛄
	 * Note2: Returns null if no representation exists
	 * @return emoji representation of the specific icon in a unicode string
	 */
	public String getUnicodeRepresentation() {
		if (firstEmojiCodepoint == EMPTY_EMOJI_CODEPOINT) {
			return null;
		}
		
		// Count is 1 when the second codepoint is empty, so the -1 placeholder is never passed to
		// the String constructor as a real code point.
		return new String(new int[]{firstEmojiCodepoint, secondEmojiCodepoint}, 0, 
				secondEmojiCodepoint == EMPTY_EMOJI_CODEPOINT ? 1 : 2);
	}

	/**
	 * Return the string that should replace the plain text, if there's no better representation.
	 * @return the string that should replace those characters
	 */
	public String getUnicodeToReplaceText() {
		// Never returns null: icons without an emoji fallback get DEFAULT_UNICODE_REPRESENTATION.
		String response = getUnicodeRepresentation();
		if (response == null) {
			response = DEFAULT_UNICODE_REPRESENTATION;
		}
		return response;
	}

    public String getFileName() {
		// For example id 42 gives "42.gif" when animated and "42.png" otherwise.
		return Integer.toString(id) + (isAnimated()? ANIMATED_EXTENSION : EXTENSION);
	}

	/**
	 * Identity is the id alone; family, phrase and asset fields are ignored, and hashCode matches
	 * by returning id.
	 */
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof IconData)) {
			return false;
		}
		
		return equals((IconData) o);
	}

	public boolean equals(IconData o) {
		// Throws NullPointerException if o is null; the Object overload filters null through
		// instanceof first.
		return (this.id == o.id);
	}

	@Override
	public int hashCode() {
		return this.id;
	}
	
	@Override
	public String toString() {
		return "ID: " + id + ". Family: " + family + ". Asset type: " + assetType + ". " +
				"Asset provider: " + assetProvider + ". has emoji fallback: " + hasEmojiFallback() +
				". Primary Phrase: " + primaryPhrase + ". IsLocked: " + isLocked
				+ ". Unicode to replace text: " + getUnicodeToReplaceText();
	}
	
	private void extractUnicodeRepresentation(String unicodesString) {
		if (unicodesString == null) {
			return;
		}
		
		// Accepts "1f600" or "1f1fa-1f1f8" as hex codepoints separated by "-"; parts after the
		// second are ignored and a non-hex part throws NumberFormatException.
		String[] unicodeStrings = unicodesString.split("-");
		
		this.firstEmojiCodepoint = Integer.parseInt(unicodeStrings[0], 16);
		
		if (unicodeStrings.length == 1) {
			return;
		}
		
		this.secondEmojiCodepoint = Integer.parseInt(unicodeStrings[1], 16);
		
	}

	public boolean hasExternalData() { return false; }

	public String getExternalActivityPackage() {
		Log.e(true, TAG, "getExternalActivityPackage called on IconData");
		return null;
	}

	public String getExternalWebsite() {
		Log.e(true, TAG, "getExternalWebsite called on IconData");
		return null;
	}


	@Override
	public TeltevikImageSpan createImageSpan(Object data, Phrase phrase, ITeltevikImageSpan.IconSelectionOrigin selectionOrigin,
											Context context, int width, int height, IIconInfoDisplayer iconInfoDisplayer) {
		// Animated data must be a byte[] and static data a Bitmap; a wrong type throws
		// ClassCastException.
		if (isAnimated()) {
			TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();
			// With a displayer the span animates the GIF; without one the bytes are decoded to a
			// still bitmap, capped at the configured cache size.
			if(iconInfoDisplayer != null) {
				TeltevikAnimatedGifSpan spanToReturn = new TeltevikAnimatedGifSpan((byte[])data, phrase, this, selectionOrigin, width, height);
				return spanToReturn;
			} else {
				Bitmap bitmap = TeltevikBitmapDecodeUtils.decodeBitmapFromByteArray((byte[])data, config.getMaxWidthForCache(this), config.getMaxHeightForCache(this), getFileName(), false);
				return new TeltevikImageSpan(bitmap, phrase, this, selectionOrigin, context, width, height);
			}
		} else {
			return new TeltevikImageSpan((Bitmap) data, phrase, this, selectionOrigin, context, width, height);
		}
	}

	/**
	 * Sets the bounds of the given drawable so that it fits the expected icon size while keeping
	 * its aspect ratio, and returns it.
	 *
	 * @param newDrawable The new drawable to be used
	 * @param width The expected icon width (0 to use the intrinsic width)
	 * @param height The expected icon height (0 to use the intrinsic height)
	 * @return The drawable to be put in the textview
	 */
	public Drawable setDrawableBounds(Drawable newDrawable, int width, int height) {
		if (newDrawable == null) return null;

		// Only the shorter side is scaled down, so a non-square drawable keeps its aspect ratio
		// inside the requested box.
		height = getIconHeight(newDrawable, width, height);
		width = getIconWidth(newDrawable, width, height);
		newDrawable.setBounds(0, 0, width, height);

		return newDrawable;
	}




	private static int getIconHeight(Drawable d, int width, int height) {
		return getIconHeight(d.getIntrinsicWidth(), d.getIntrinsicHeight(), width, height);
	}

	/**
	 * For a 100x50 drawable and newWidth 40 the result is round(40 * 0.5) = 20; a tall or square
	 * drawable gets newHeight unchanged.
	 */
	private static int getIconHeight(int width, int height, int newWidth, int newHeight) {
		if(newHeight == USE_INTRINSIC_SIZE) return height;
		if(height >= width) {
			return newHeight;
		} else {
			// A drawable with intrinsic width 0 and height below it is not reached here, since
			// height >= width then returns early.
			float ratio = (float) height / width;
			int result = Math.round(getIconWidth(width, height, newWidth, newHeight) * ratio);
			return result;
		}
	}

	private static int getIconWidth(Drawable d, int width, int height) {
		return getIconWidth(d.getIntrinsicWidth(), d.getIntrinsicHeight(), width, height);
	}

	/**
	 * For a 50x100 drawable and newHeight 40 the result is round(40 * 0.5) = 20; a square one gets
	 * newHeight and a wide one newWidth unchanged.
	 */
	private static int getIconWidth(int width, int height, int newWidth, int newHeight) {
		if(newWidth == USE_INTRINSIC_SIZE) return width;
		if(width > height) {
			return newWidth;
		} else {
			float ratio = (float) width / height;
			int result = Math.round(getIconHeight(width, height, newWidth, newHeight) * ratio);
			return result;
		}
	}

	public static Drawable generateAnimatedDrawable(byte[] data) {
		GifDrawable drawable = null;
		try {
			drawable =  new GifDrawable(data);
		} catch (Throwable ex) {
			Log.e(true, TAG, "Failed to create an animated gif drawable", ex);
		}

		return drawable;
	}

	public String getUrl(boolean useSmallEmoji, boolean displayBig, boolean displayBanner) {
		return null;
	}

	public Drawable generateDrawable(Bitmap image, Context ctx) {
		if (ctx == null) {
			Log.e(true, TAG, "context is null");
			return null;
		}
		if (image == null) {
			Log.e(true, TAG, "image is null");
			return null;
		}

        return new BitmapDrawable(ctx.getResources(), image);
	}

	/**
	 * @return The id of this asset at its provider.
	 */
	public String getAssetIdFromProvider() {
		return String.valueOf(id);
	}
}

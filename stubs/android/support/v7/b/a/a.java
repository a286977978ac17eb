package android.support.v7.b.a;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Stand-in for appcompat-v7's AppCompatColorStateListInflater under the name that b.java calls:
 * appcompat's own class is package-private elsewhere. Hands on to the framework's inflater.
 */
final class a {
    static ColorStateList a(Resources r, XmlPullParser parser, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        return ColorStateList.createFromXml(r, parser, theme);
    }
}

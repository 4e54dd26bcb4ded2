// Stand-in for Google Play services' Google+ share (com.google.android.gms.plus.PlusShare).
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

    /**
     * Builds a plain ACTION_SEND intent: the type, the text and the content URL (appended to the
     * text).
     */
    public static class Builder {
        private String type;
        private CharSequence text;
        private Uri contentUrl;

        public Builder(Context context) {
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Intent getIntent() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type != null ? type : "text/plain");
            StringBuilder body = new StringBuilder();
            if (text != null)
                body.append(text);
            if (contentUrl != null && body.indexOf(contentUrl.toString()) < 0) {
                if (body.length() > 0)
                    body.append('\n');
                body.append(contentUrl);
            }
            intent.putExtra(Intent.EXTRA_TEXT, body.toString());
            return intent;
        }
    }
}

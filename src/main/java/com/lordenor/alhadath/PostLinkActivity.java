/*
 * Receives https links for news-portal.example shaped /posts/<type>/<id>, optionally with one
 * extra segment. It forwards type and id to MainActivity under action OPEN_LORDENOR_POST, and
 * closes itself whether or not the link matched.
 */
package com.lordenor.alhadath;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public final class PostLinkActivity extends Activity {
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent intent = getIntent(); Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null && "https".equals(data.getScheme()) && "news-portal.example".equals(data.getEncodedAuthority())) {
            List<String> segments = data.getPathSegments();
            // A fourth segment is accepted and ignored, e.g. /posts/news/abc-1/slug gives type
            // news and id abc-1.
            if ((segments.size() == 3 || segments.size() == 4) && "posts".equals(segments.get(0)) && segments.get(1).matches("news|events|martyrs|heritage|videos|promoted") && segments.get(2).matches("[A-Za-z0-9_-]{1,128}")) {
                startActivity(new Intent().setClassName(this, "com.lordenor.alhadath.MainActivity")
                    .setAction("OPEN_LORDENOR_POST")
                    .putExtra("type", segments.get(1))
                    .putExtra("id", segments.get(2))
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
        finish();
    }
}

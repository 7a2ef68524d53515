/*
 * Lays out a scrolling column with one ImageView for each handed-over path that names a picture.
 * Each ImageView shows that file and is described by the path's last segment. Paths that are not
 * pictures are dropped, so an empty or picture-free list gives an empty screen.
 */
package com.dravatix.applications.trifa;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * The pictures among a friend's or group's file messages, handed over in the "files" extra.
 */
public class MediaGalleryActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout pictures = new LinearLayout(this);
        pictures.setOrientation(LinearLayout.VERTICAL);
        for (String file : getIntent().getStringArrayListExtra("files"))
        {
            // Voice messages and other files are no pictures.
            if (file.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif|webp|bmp)"))
            {
                // The whole lower-cased path must end in a listed extension: /files/cat.PNG and
                // photo.jpeg pass, while cat.png.txt and voice_1.m4a do not.
                ImageView picture = new ImageView(this);
                picture.setAdjustViewBounds(true);
                picture.setImageURI(Uri.parse(file));
                // The description is the last path segment, for example cat.png for
                // /files/cat.png.
                picture.setContentDescription(Uri.parse(file).getLastPathSegment());
                pictures.addView(picture);
            }
        }
        // The column sits in a ScrollView so that many pictures can scroll.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(pictures);
        setContentView(scroll);
    }
}

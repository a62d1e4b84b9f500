/*
 * Stand-in for the welcome-screen library com.stephentuso.welcome, which no registry serves: a page
 * with an image, a title and a description, read from its arguments. The typefaces are asset paths.
 */
package com.stephentuso.welcome;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class WelcomeBasicFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wel_fragment_basic, container, false);
        Bundle args = getArguments();
        ((ImageView) view.findViewById(R.id.wel_image)).setImageResource(args.getInt("drawable_id"));
        TextView title = (TextView) view.findViewById(R.id.wel_title);
        title.setText(args.getString("title"));
        setTypeface(title, args.getString("header_typeface"));
        TextView description = (TextView) view.findViewById(R.id.wel_description);
        description.setText(args.getString("description"));
        setTypeface(description, args.getString("description_typeface"));
        return view;
    }

    private void setTypeface(TextView view, String typefacePath) {
        if (typefacePath != null) {
            view.setTypeface(Typeface.createFromAsset(getContext().getAssets(), typefacePath));
        }
    }
}

/*
 * Home screen activity: on create it sets the app-name title and lays out a two-column
 * ColumnGridLayoutManager grid. It fills the grid with one card per class named in
 * R.array.activity_000_classes that can be loaded. getParentClassNamesArray supplies those names,
 * and findScreens turns them into classes, dropping unknown ones, so the adapter only sees
 * loadable classes. Each card shows the activity's manifest label, or the simple class name when
 * there is none, plus a placeholder image loaded by Glide. Tapping a card starts that activity.
 */
package com.mivorio.dev622020.app1016058;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen ("activity 000", style "material"): a card per playlist screen listed in
 * R.array.activity_000_classes; a tap opens that screen.
 */
public class HomeActivity extends MivorioActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        // findScreens keeps the array's order, so cards appear in the listed order and a missing
        // class leaves no gap.
        recycler.setAdapter(new CardAdapter(this, findScreens(this, getParentClassNamesArray())));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** The listed screens whose class is part of the app. */
    static List<Class<?>> findScreens(Context context, String[] classNames) {
        List<Class<?>> screens = new ArrayList<Class<?>>();
        for (String name : classNames) {
            try {
                // Passing false loads the class without running its static initializers. The app's
                // own class loader is used so that app classes resolve.
                screens.add(Class.forName(name, false, context.getClassLoader()));
            } catch (ClassNotFoundException e) {
                // Listed, but not part of this build.
            }
        }
        return screens;
    }

    static class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardHolder> {

        private final Context context;
        private final List<Class<?>> screens;

        CardAdapter(Context context, List<Class<?>> screens) {
            this.context = context;
            this.screens = screens;
        }

        @Override
        public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CardHolder(LayoutInflater.from(context).inflate(R.layout.home_card, parent, false));
        }

        @Override
        public void onBindViewHolder(CardHolder holder, int position) {
            // Declared final so the click listener below can capture it.
            final Class<?> screen = screens.get(position);
            CharSequence title = screen.getSimpleName();
            try {
                // getActivityInfo throws NameNotFoundException when the class is not declared as
                // an activity in the manifest, which keeps the simple-name title.
                title = context.getPackageManager()
                        .getActivityInfo(new ComponentName(context, screen), 0).loadLabel(context.getPackageManager());
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: the class name stands as the title.
            }
            holder.title.setText(title);
            Glide.with(context).load(R.drawable.card_placeholder).into(holder.image);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context is the HomeActivity passed in onCreate, so this is an ordinary
                    // start from an activity.
                    context.startActivity(new Intent(context, screen));
                }
            });
        }

        @Override
        public int getItemCount() {
            return screens.size();
        }

        static class CardHolder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView title;

            CardHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.card_image);
                title = (TextView) itemView.findViewById(R.id.card_title);
            }
        }
    }
}

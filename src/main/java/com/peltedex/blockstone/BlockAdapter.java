/*
 * Binds an array of Block objects to list rows. Each row shows the block's name and user in the
 * block_row layout.
 */
package com.peltedex.blockstone;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class BlockAdapter extends ArrayAdapter<Block> {

    public BlockAdapter(Context context, Block[] blocks) {
        super(context, R.layout.block_row, blocks);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so each visible
        // position gets a fresh view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.block_row, parent, false);

        Block block = getItem(position);

        TextView textName = view.findViewById(R.id.text_name);
        TextView textUser = view.findViewById(R.id.text_user);
        textName.setText(block.name);
        textUser.setText(block.user);

        return view;
    }
}

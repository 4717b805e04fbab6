/*
 * Fills an adapter view with menu options, each row showing an icon and a label taken from one
 * Option. The option's value is used as the icon's drawable resource id. Tapping a row's icon
 * reports the row position to the MenuClickListener given to the constructor. The application
 * object is fetched from the context so that each tap can call getBluetoothService. The options
 * list is held by reference, and its size drives both the row count and the last-row styling.
 */
package com.zallatec.xqb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallatec.xqb.R;
import com.zallatec.xqb.model.Option;
import com.zallatec.xqb.listener.MenuClickListener;
import com.zallatec.xqb.view.ViewUtil;
import com.zallatec.xqb.xingqubangApp;

import java.util.List;

/**
 * 主页适配器
 */
public class MainMenuAdapter extends BaseAdapter {
    private Context context;
    private List<Option> menuItems;
    xingqubangApp app;
    MenuClickListener clickListener;

    public MainMenuAdapter(Context context, List<Option> schemes, MenuClickListener clickListener) {
        this.context = context;
        this.menuItems = schemes;
        this.app = (xingqubangApp) context.getApplicationContext();
        this.clickListener = clickListener;

    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the Option, so callers must index the list
        // themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @param position    填充位置
     * @param convertView 复用视图
     */
    @Override
    public View getView(final int position,  View  convertView, ViewGroup parent) {
        // Inflates only when no view is being recycled; otherwise the old row is filled again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.main_menu_item, parent, false);
        }
        // 方案名
        TextView tvSchemeName = ViewUtil.findView(convertView, R.id.tvSchemeName);
        TextView tvSchemeNameSub = ViewUtil.findView(convertView, R.id.tvSchemeNameSub);
        // 模式图标
        ImageView ivScheme = ViewUtil.findView(convertView, R.id.ivScheme);

        ivScheme.setImageResource(menuItems.get(position).getValue());
        tvSchemeName.setText(menuItems.get(position).getLabel());
        // Only the last option's label is drawn in grey 0xff666666.
        if (position == menuItems.size() - 1) {
            tvSchemeName.setTextColor( 0xff666666);
        }
        ivScheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return value is discarded; only the call itself happens on each tap.
                app.getBluetoothService();
                int LAST_POSITION = menuItems.size() - 1;
                // Positions 0 to 4 each pass their position to the listener; a tap at position 5
                // or later does nothing.
                switch (position) {
                    case 0:
                        clickListener.onMenuClick(position);
                        break;
                    case 1:
                        clickListener.onMenuClick(position);
                        break;
                    case 2:
                        clickListener.onMenuClick(position);
                        break;
                    case 3:
                        clickListener.onMenuClick(position);
                        break;
                    case 4:
                        clickListener.onMenuClick(position);
                        break;
                }
            }
        });
        return convertView;
    }

}

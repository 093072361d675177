/*
 * Binds a list of Comment entities to comment_item rows, reusing row views through a ViewHolder.
 * Each row's action button is set up either for the signed-in user's own comment or for someone
 * else's. The state the button needs is stored as tags on it, so the single click listener
 * supplied by the caller serves every row.
 */
package net.dorrovel.ddl.android.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Comment;
import net.dorrovel.ddl.android.utils.URLSpanNoUnderline;

public class CommentAdapter extends BaseAdapter {
   
    private List<Comment> data;
    private LayoutInflater inflater;
    private View.OnClickListener onClick;
    private AppContext appContext;
   
    /**
     * The application context must be an AppContext, because it supplies the signed-in account and
     * the button labels.
     */
    public CommentAdapter(Context context, List<Comment> data, View.OnClickListener onClick) {
        inflater = LayoutInflater.from(context);
        appContext = (AppContext) context.getApplicationContext();
        this.onClick = onClick;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.comment_item,null);
            holder.content = (TextView) convertView.findViewById(R.id.comm_content);
            holder.editBtn = (Button) convertView.findViewById(R.id.comm_dele);
            holder.senderName  = (TextView) convertView.findViewById(R.id.comm_name);
            holder.time = (TextView) convertView.findViewById(R.id.comm_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Comment com  =data.get(position);
        holder.senderName.setText(com.getSenderName());
        // A comment is the user's own when its sender uid equals the account from AppContext. Own
        // comments get the delete label, a true plain tag, and the comment id and row position
        // under keyed tags. Other comments get the restore label, a false plain tag, and the
        // sender's uid and name. The plain Boolean tag is what separates the two cases for the
        // shared listener.
        if(com.getSenderUid().equals(appContext.getAccount())){
            holder.editBtn.setText(appContext.getString(R.string.delete));
            holder.editBtn.setTag(true);
            holder.editBtn.setTag(R.id.commentid, com.getId());
            holder.editBtn.setTag(R.id.position, position);
        }else{
            holder.editBtn.setText(appContext.getString(R.string.restore));
            holder.editBtn.setTag(false);
            holder.editBtn.setTag(R.id.recevireid, com.getSenderUid());
            holder.editBtn.setTag(R.id.recevirename,com.getSenderName());
        }
        holder.editBtn.setOnClickListener(onClick);
        String content = com.getContent();
        // Comments aimed at another person get a reply marker and that person's name in front of
        // the text.
        if(com.isReciver()){
            content = "回复  "+com.getReciverName()+":"+com.getContent();
        }
        // The text is parsed as HTML, so markup in comment content is rendered rather than shown
        // literally.
        URLSpanNoUnderline.parse(holder.content, Html.fromHtml(content),false);
        holder.time.setText(com.getCreateTime());
        return convertView;
    }
    static class ViewHolder{
        TextView content;
        TextView senderName;
        Button editBtn;
        TextView time;
    }
}

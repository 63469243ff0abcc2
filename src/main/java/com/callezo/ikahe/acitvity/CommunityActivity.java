/*
 * Downloads the community post list over HTTP on a background thread, then turns the JSON into
 * Post objects with their comments on the UI thread, and only after that attaches an adapter that
 * renders each post. posts is filled once per activity creation and read by PostAdapter, so the
 * adapter must not be attached before parsing finishes. Each row's image is fetched by an
 * ImgAsyncTask every time the row is bound.
 */
package com.callezo.ikahe.acitvity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callezo.ikahe.R;
import com.callezo.ikahe.asynctask.ImgAsyncTask;
import com.callezo.ikahe.bean.Comment;
import com.callezo.ikahe.bean.Post;
import com.callezo.ikahe.util.Constant;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 社区页面：列出社区帖子
 */
public class CommunityActivity extends Activity {
	private Context context;
	private ListView lv_post;
	private List<Post> posts = new ArrayList<Post>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community);
		context = this;
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_post = (ListView) findViewById(R.id.lv_post);
		initData();
	}

	private void initData() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Null stands for any network or read failure; onPostExecute then shows nothing.
				String result = null;
				try {
					HttpGet get = new HttpGet(Constant.BASE_URL + "postList.action");
					// A fresh client is made for each request, and the whole response body is read
					// into a string here, off the UI thread.
					HttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(get);
					result = EntityUtils.toString(response.getEntity());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				try {
					if (result != null) {
						// Expects an object with a postlist array. Each entry needs id, title,
						// content, img, creatTime, member.name and commentList; any missing key
						// throws to the catch below, so the adapter is never attached.
						JSONArray ja = new JSONObject(result).getJSONArray("postlist");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = ja.getJSONObject(i);
							Post p = new Post();
							p.id = jo.getInt("id");
							p.title = jo.getString("title");
							p.content = jo.getString("content");
							p.img = jo.getString("img");
							p.creatTime = jo.getString("creatTime");
							p.member.name = jo.getJSONObject("member").getString("name");
							JSONArray jc = jo.getJSONArray("commentList");
							// Only each comment's content is kept, in the order the server sent
							// it.
							for (int j = 0; j < jc.length(); j++) {
								Comment c = new Comment();
								c.content = jc.getJSONObject(j).getString("content");
								p.commentList.add(c);
							}
							posts.add(p);
						}
						lv_post.setAdapter(new PostAdapter());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	private class PostAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return posts.size();
		}

		@Override
		public Object getItem(int position) {
			return posts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when there is no recycled row. Every field below is set again on each
			// call, so a reused row never keeps another post's text.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.post_item, parent, false);
			}
			Post p = posts.get(position);
			((TextView) convertView.findViewById(R.id.tv_title)).setText(p.title);
			((TextView) convertView.findViewById(R.id.tv_content)).setText(p.content);
			((TextView) convertView.findViewById(R.id.tv_author)).setText(context
					.getString(R.string.community_author) + p.member.name);
			((TextView) convertView.findViewById(R.id.tv_time)).setText(p.creatTime);
			// The heading string comes first, followed by one line per comment; a post with no
			// comments shows only the heading.
			String comments = context.getString(R.string.community_comment);
			for (Comment c : p.commentList) {
				comments += "\n" + c.content;
			}
			((TextView) convertView.findViewById(R.id.tv_comment)).setText(comments);
			// A new image task starts on every bind, including when the same row is bound again
			// while scrolling.
			new ImgAsyncTask((ImageView) convertView.findViewById(R.id.iv_img), p.img,
					getResources()).execute();
			return convertView;
		}
	}
}

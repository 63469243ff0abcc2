/*
 * Data holder for a post with its author and comments. member and commentList start out non-null.
 */
package com.callezo.ikahe.bean;

import java.util.ArrayList;
import java.util.List;

public class Post {

	public Integer id;
	public String title;
	public String content;
	public String img;
	public String creatTime;
	public User member = new User();
	public List<Comment> commentList = new ArrayList<Comment>();
	
}

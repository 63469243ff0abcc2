/*
 * Plain data holder for one comment, linking its author and its post.
 */
package com.callezo.ikahe.bean;

public class Comment {

	public Integer id;
	public String content;
	public User member;
	public Post post;
	public String creatTime;
	
}

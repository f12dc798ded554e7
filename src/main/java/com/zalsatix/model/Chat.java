/*
 * Holds the settings of one chat room: its id, the channel used as its room id, whether private
 * chat is offered and whether the chatter count is shown, plus the tree node stored through
 * setNode.
 */
package com.zalsatix.model;

import com.zalsatix.datastructure.Model;
import com.zalsatix.datastructure.Node;

public class Chat implements Model{

	private Node node;
	private String _id;
	private String channel;
	private boolean privateChat;
	private Boolean chattersCount;

	public Chat(String _id,boolean privateChat)
	{
		super();
		this._id = _id;
		// With no channel given, the id doubles as the channel.
		this.channel = _id;
		this.privateChat = privateChat;
	}
	public Chat(String _id,String channel,boolean privateChat)
	{
		super();
		this._id = _id;
		this.channel = channel;
		this.privateChat = privateChat;
	}

	public String get_id() {
		return _id;
	}
	public String getChannel() {
		return channel;
	}
	/**
	 * Returns the channel, which differs from _id when the three-argument constructor got a
	 * different one.
	 */
	public String getChatRoomId()
	{
		return getChannel();
	}
	@Override
	public void setNode(Node node) {
		this.node = node;		
	}
	@Override
	public Node getNode() {
		return node;
	}
	@Override
	public void scaleImages() {}
	
	public boolean getIsPrivateChatAvailable()
	{
		return privateChat;
	}

	public Boolean getShowChattersCount() {
		// An unset flag counts as true.
		return chattersCount == null ? true : chattersCount;
	}

	public void setShowChattersCount(Boolean showChattersCount) {
		this.chattersCount = showChattersCount;
	}
}

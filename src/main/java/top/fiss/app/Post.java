/*
 * Immutable holder for one community feed post, from counters to media URLs and a watch ticket.
 */
package top.fiss.app;

import java.util.List;

/** 社区动态的一条帖子数据。 */
public final class Post {
    public final String id, author, avatar, content, createdAt, mediaType, media, videoUrl, cover, watchTicket; public final List<String> mediaList; public final int likes, comments, views, hotLevel;
    /**
     * Parameters follow a different order from the fields: likes, comments and views come before
     * createdAt. ticket and hot fill watchTicket and hotLevel, and mediaList is stored as passed.
     */
    public Post(String id,String author,String avatar,String content,int likes,int comments,int views,String createdAt,String mediaType,List<String> mediaList,String media,String videoUrl,String cover,String ticket,int hot){this.id=id;this.author=author;this.avatar=avatar;this.content=content;this.likes=likes;this.comments=comments;this.views=views;this.createdAt=createdAt;this.mediaType=mediaType;this.mediaList=mediaList;this.media=media;this.videoUrl=videoUrl;this.cover=cover;this.watchTicket=ticket;this.hotLevel=hot;}
}

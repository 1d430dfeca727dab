/*
 * Holds one TXT book's metadata (title, path, size, charset, progress, chapters and folder
 * details) as a Serializable bean with getters, setters and a toString that lists every field.
 * bufBegin and bufEnd are public and are changed directly by the reader to mark the byte range of
 * the file currently loaded.
 */
package com.example.txtreader.model;

import java.io.Serializable;

/**
 * a collection of TXT file information
 */
public class TxtInfo implements Serializable{
    private int id;
    private String title;//name
    private String path;//path
    /**
     * File size; the reader compares byte offsets with it to detect the end and divides by it for
     * the progress percentage.
     */
    private long length;//size
    private long lastReadTime;//latest-read
    private String createDate;//creat-time
    private String firstLetter;
    private double progress;//progress
    private String summary;
    private String chapters;
    private String currentChapterTitle;
    private String parentPath;
    private String sdRoot;
    /**
     * Charset name used to decode bytes read from the file; an unknown name makes the String
     * decoding throw UnsupportedEncodingException.
     */
    private String charset;
    private String wordNum;
    //use for segment txt
    public long bufBegin;
    /**
     * With bufBegin, bounds the loaded part of the file: forward reads start at bufEnd and
     * prepends at bufBegin, and seekTo sets both to one offset to start a new window.
     */
    public long bufEnd;
    private String bookFolderId;

    /**
     * Leaves every field at its default, so charset and title are null until set.
     */
    public TxtInfo() {
    }

    /**
     * size is stored as length; charset and the other fields stay unset until their setters run.
     */
    public TxtInfo(String title, String path, long size, String createDate,
                   String firstLetter) {
        this.title = title;
        this.path = path;
        this.length = size;
        this.createDate = createDate;
        this.firstLetter = firstLetter;
    }

    /**
     * Returns null until setCharset has been called; the reader decodes every file read with this
     * value.
     */
    public String getCharset() {
        return charset;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getLength() {
        return length;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public double getProgress() {
        return progress;
    }

    public void setChapters(String chapters) {
        this.chapters = chapters;
    }

    public String getSummary() {
        return summary;
    }

    public void setCurrentChapterTitle(String currentChapterTitle) {
        this.currentChapterTitle = currentChapterTitle;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public String getChapters() {
        return chapters;
    }

    public void setSdRoot(String sdRoot) {
        this.sdRoot = sdRoot;
    }

    public String getCurrentChapterTitle() {
        return currentChapterTitle;
    }

    public void setWordNum(String wordNum) {
        this.wordNum = wordNum;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setBookFolderId(String bookFolderId) {
        this.bookFolderId = bookFolderId;
    }

    public String getSdRoot() {
        return sdRoot;
    }

    public String getWordNum() {
        return wordNum;
    }

    public String getBookFolderId() {
        return bookFolderId;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "TxtInfo{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", path='" + path + '\'' +
                ", length=" + length +
                ", lastReadTime=" + lastReadTime +
                ", createDate='" + createDate + '\'' +
                ", firstLetter='" + firstLetter + '\'' +
                ", progress=" + progress +
                ", summary='" + summary + '\'' +
                ", chapters='" + chapters + '\'' +
                ", currentChapterTitle='" + currentChapterTitle + '\'' +
                ", parentPath='" + parentPath + '\'' +
                ", sdRoot='" + sdRoot + '\'' +
                ", charset='" + charset + '\'' +
                ", wordNum='" + wordNum + '\'' +
                ", bufBegin=" + bufBegin +
                ", bufEnd=" + bufEnd +
                ", bookFolderId='" + bookFolderId + '\'' +
                '}';
    }
}

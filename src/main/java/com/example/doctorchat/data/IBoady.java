/*
 * Declares the body-part hit tests: one that picks the view by side, one for each view, and one
 * for the head.
 */
package com.example.doctorchat.data;

/**
 * 人体部位点击判断，坐标为身体/头部图片上的坐标；未命中返回 -1
 */
public interface IBoady {

	/** side 0 为前视图，1 为后视图 */
	int isRectCollisionBoady(int side, float x, float y);

	int isRectCollisionFrontBoady(float x, float y);

	int isRectCollisionBehindBoady(float x, float y);

	int isRectCollisionHeader(float x, float y);
}

package com.example.doctorchat.data;

/**
 * Head region codes returned by isRectCollisionHeader; ManHeader uses -1 for no hit.
 */
public interface IHeader {
    //人体头部的代表性数字开始
    int positionEye = 20;    //眼睛
    int positionNose = 15;   //鼻子
    int positionEar = 16;    //耳朵
    int positionMouth = 17;  //嘴巴
    int positionThroat = 19; //喉咙
    int positionNeck = 7;    //脖子
    int positionBrain = 18;  //大脑
    int positionFace = 21; //脸
    //人体头部的代表性数字结束


    int isRectCollisionHeader( float x,  float y);
}

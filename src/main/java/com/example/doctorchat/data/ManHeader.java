/*
 * Maps a point to one of the IHeader head-part codes, or -1 when nothing matches; the rectangles
 * are tested in a fixed order and the first hit wins.
 */
package com.example.doctorchat.data;

import android.graphics.RectF;

public class ManHeader implements IHeader {

     RectF leftEyeRectF = new RectF(77.05f,156f,121.05f,183f);
    RectF rightEyeRectF = new RectF(147.8f,156f,191.8f,183f);
    RectF leftEarRectF = new RectF(51.4f,169.6f,77.15f,214.6f);
    RectF rightEarRectF = new RectF(191.15f,169.6f,215.15f,214.6f);
    RectF mouthRectF = new RectF(105.95f,217.65f,163.95f,245.65f);
    RectF throatRectF = new RectF(124f,266.1f,145f,293.1f);
    RectF neckRectF = new RectF(40f,247.6f,233f,304.6f);
     RectF brainRectF = new RectF(46.15f,42f,219.9f,148.25f);
     RectF leftFaceF = new RectF(78.75f,184.75f,121f,214.75f);
    RectF rightFaceF = new RectF(147.5f,184.75f,190f,215.75f);
    RectF noseRectF= new RectF(122.95f,174f,148.95f,215f);

    @Override
    public int isRectCollisionHeader(float x, float y) {
        if (leftEyeRectF.contains(x,y) || rightEyeRectF.contains(x,y)){
            return positionEye;
        }else if (leftEarRectF.contains(x,y) || rightEarRectF.contains(x,y)){
            return positionEar;
        }else if (noseRectF.contains(x,y)){
            return positionNose;
        }else if (mouthRectF.contains(x,y)){
            return positionMouth;
        }else if (throatRectF.contains(x,y)){
            return positionThroat;
        }else if (neckRectF.contains(x,y)){
            return positionNeck;
        }else if ((brainRectF.contains(x,y))) {
            return positionBrain;
        }else if ((leftFaceF.contains(x,y) || rightFaceF.contains(x,y))) {
            return positionFace;
        }

        return -1;
    }

}

/*
 * Maps a point on the female head figure to a region code from IHeader by testing rectangles in
 * order and returning the first match, or -1 if none matches. Order matters because the rectangles
 * overlap. The throat lies wholly inside the neck, so it must come first: (130, 250) gives
 * positionThroat. The eyes are tested before the nose and face, so (149, 170), which is inside
 * both the right eye and the nose, gives positionEye.
 */
package com.example.doctorchat.data;

import android.graphics.RectF;

public class FemaleHeader implements IHeader {
	
	RectF leftEyeRectF = new RectF(81.6f, 143.5f, 124.15f, 176.25f);
	RectF rightEyeRectF = new RectF(148, 143.5f, 191.6f, 176.15f);
	
	RectF leftEarRectF = new RectF(51.9f, 145.6f, 81.2f, 198.8f);
	RectF rightEarRectF = new RectF(192.55f, 145.35f, 222.65f, 198.7f);
	
	RectF mouthRectF = new RectF(110, 203.0f, 161.4f, 222.45f);
	RectF throatRectF = new RectF(122.75f, 243.75f,    145.3f, 267.1f);
	RectF neckRectF = new RectF(87.25f, 232.5f, 184.5f, 283.5f);
	RectF brainRectF = new RectF(54.95f, 43, 213.95f, 126);
	
	RectF leftFaceF = new RectF(82.45f, 176, 116.25f, 221);
	RectF rightFaceF = new RectF(155.45f, 176, 190.25f, 221);
	RectF noseRectF = new RectF(125.85f, 163.75f, 149.8f, 199.8f);
	
	@Override
	public int isRectCollisionHeader(float x, float y) {
		//眼睛
		if(leftEyeRectF.contains(x, y) || rightEyeRectF.contains(x, y)){
			return positionEye;
		}
		
		//耳朵
		if(rightEarRectF.contains(x, y) || leftEarRectF.contains(x, y)){
			return positionEar;
		}
		
		if(noseRectF.contains(x, y)){
			//鼻子
			return positionNose;
		}
		
		if(mouthRectF.contains(x, y)){
			//嘴
			return positionMouth;
		}
		
		if(throatRectF.contains(x, y)){
			//喉咙
			return positionThroat;
		}
		
		if(neckRectF.contains(x, y)){
			//脖子
			return positionNeck;
		}
		
		if(brainRectF.contains(x, y)){
			//头部
			return positionBrain;
		}
		
		if(leftFaceF.contains(x, y) || rightFaceF.contains(x, y)){
			//脸
			return positionFace;
		}
		
		return -1;
	}

}

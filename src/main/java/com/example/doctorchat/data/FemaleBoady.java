/*
 * Maps a touch point on a female body figure to a body-part code by testing fixed rectangles in a
 * set order, so the first match wins. It returns -1 when no rectangle matches. Side 0 uses the
 * front rules and any other side uses the back rules. Finer head regions are delegated to
 * FemaleHeader.
 */
package com.example.doctorchat.data;

import android.graphics.RectF;

public class FemaleBoady implements IBoady {
	
	RectF headerRectF = new RectF(101, 91, 173.05f, 167.05f);
	RectF leftLegRectF = new RectF(92, 321.1f, 136.05f, 565.15f);
	RectF rightLegRectF = new RectF(137.05f, 321.1f, 180.4f, 565.15f);
	RectF leftHandRectF = new RectF(38, 161.05f, 105, 344.1f);
	RectF rightHandRectF = new RectF(166.05f, 161.05f, 227.05f, 344.1f);

	
	RectF chestRectF = new RectF(103.5f, 185.5f, 169.5f, 225.5f);
	RectF waistRectF = new RectF(100, 237.55f, 172.0f, 274.05f);
	RectF assRectF = new RectF(95f, 274.1f, 177.5f, 322.1f);
	RectF abdomenRectF = new RectF(100.5f, 225, 171, 283.7f);
	RectF privatePartsRectF = new RectF(120, 283, 148.7f, 320.9f);
	
	
	FemaleHeader femaleHeader = new FemaleHeader();
	/**
	 * Only 0 means front; 1, -1 or any other value takes the back branch.
	 */
	@Override
	public int isRectCollisionBoady(int side, float x, float y) {
		//0 为前，其他为后
		if(0 == side){
			return isRectCollisionFrontBoady(x, y);
		}else{
			return isRectCollisionBehindBoady(x, y);
		}
	}
	/**
	 * 前视图
	 * @param x
	 * @param y
	 * @return
	 */
	@Override
	public int isRectCollisionFrontBoady(float x, float y) {
		// The rectangles overlap, so order decides the result. Limbs are tested before chest, so
		// (104, 200), which lies in both the left hand and the chest, gives 14. Abdomen is tested
		// before private parts, so (130, 283.5) gives 13.
		if(headerRectF.contains(x, y)){
			//头
			return 0;
		}else if(leftHandRectF.contains(x, y) || rightHandRectF.contains(x, y) || leftLegRectF.contains(x, y) || rightLegRectF.contains(x, y)){
			//四肢
			return 14;
		}else if(chestRectF.contains(x, y)){
			//胸部
			return 3;
		}else if(abdomenRectF.contains(x, y)){
			//腹部
			return 13;
		}else if(privatePartsRectF.contains(x, y)){
			//生殖器
			return 4;
		}
		return -1;
	}

	/**
	 * 后视图
	 * @param x
	 * @param y
	 * @return
	 */
	@Override
	public int isRectCollisionBehindBoady(float x, float y) {
		// The chest rectangle doubles as the back (5). Buttocks are tested before limbs, so (100,
		// 321.5) gives 6 although it also lies in the left leg. The abdomen is never tested on
		// this side.
		if(chestRectF.contains(x, y)){
			//背部
			return 5;
		}else if(waistRectF.contains(x, y)){
			//腰部
			return 12;
		}else if(assRectF.contains(x, y)){
			//臀部
			return 6;
		}else if(headerRectF.contains(x, y)){
			//头
			return 0;
		}else if(leftHandRectF.contains(x, y) || rightHandRectF.contains(x, y) || leftLegRectF.contains(x, y) || rightLegRectF.contains(x, y)){
			//四肢
			return 14;
		}
		
		return -1;
	}

	@Override
	public int isRectCollisionHeader(float x, float y) {
		return femaleHeader.isRectCollisionHeader(x, y);
	}

}

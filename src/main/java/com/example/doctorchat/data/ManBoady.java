/*
 * Hit-tests a touch point against fixed body-region rectangles and returns an integer region code,
 * or -1 when no region contains the point. isRectCollisionBoady picks the back view when side is 1
 * and the front view otherwise, while head-detail lookups are passed on to a ManHeader instance.
 * In each view the first matching rectangle in the if-chain wins, so the order of the checks
 * decides which code an overlapping area gets.
 */
package com.example.doctorchat.data;

import android.graphics.RectF;

public class ManBoady implements IBoady {

     RectF headerRectF = new RectF(106f,82f,161.05f,162.95f);

     RectF leftLegRectF = new RectF(86.55f,325.1f,134f,565.05f);
     RectF rightLegRectF = new RectF(135.6f,325.1f,181.6f,565.05f);

     RectF leftHandRectF= new RectF(56.45f,163.15f,102.9f,359.1f);
     RectF rightHandRectF= new RectF(169.65f,163.15f,215.15f,359.1f);

     RectF chestRectF = new RectF(103.4f,165.95f,168.65f,220.95f);
     RectF waistRectF = new RectF(103.35f,223.2f,168.1f,275.2f);
     RectF assRectF = new RectF(88.45f,272.35f,181.65f,323.35f);
     RectF abdomenRectF = new RectF(103.35f,224.2f,168.85f,271.05f);
     RectF privatePartsRectF = new RectF(117f,296.05f,152.05f,323.05f);


    ManHeader manHeader = new ManHeader();

    @Override
    public int isRectCollisionBoady(int side, float x, float y) {
        // Any side value other than 1, such as 0 or 2, gets the front-view codes.
        return 1 == side ? isRectCollisionBehindBoady(x,y) : isRectCollisionFrontBoady(x,y);
    }

    @Override
    public int isRectCollisionFrontBoady(float x, float y) {
        // RectF.contains excludes the right and bottom edges, so a point at y 162.95 falls outside
        // the head.
        if (headerRectF.contains(x,y)){
            return 0;
        } else if (leftHandRectF.contains(x,y)
                || rightHandRectF.contains(x,y)
                || leftLegRectF.contains(x,y)
                || rightLegRectF.contains(x,y)) {
            return 14;
        } else if (chestRectF.contains(x,y)){
            return 3;
        }else if (abdomenRectF.contains(x,y)){
            return 13;
        }else if (privatePartsRectF.contains(x,y)){
            return 4;
        }

        return -1;
    }

    @Override
    public int isRectCollisionBehindBoady(float x, float y) {
        if (chestRectF.contains(x,y)){
            return 5;
        }else if (waistRectF.contains(x,y)){
            return 12;
        }else if (assRectF.contains(x,y)){
            return 6;
        }else if (headerRectF.contains(x,y)){
            return 0;
        }else if (leftHandRectF.contains(x,y)
                || rightHandRectF.contains(x,y)
                || leftLegRectF.contains(x,y)
                || rightLegRectF.contains(x,y)) {
            return 14;
        } else {
            return -1;
        }
    }

    @Override
    public int isRectCollisionHeader(float x, float y) {
        return manHeader.isRectCollisionHeader(x,y);
    }
}

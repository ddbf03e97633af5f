package com.tordetix.mango.animate;

/**
* Armazena alterações a serem aplicadas em uma célula de animação
*/
public class CellTransform
{
    /** Posição da origem da celula */
    public int originX, originY;
    /** Rotação da celula */
    public int rotation;
    /** Escala em percentual da celula. Escala original é 100 */
    public int scaleX, scaleY;
    /** Cor no formato int. Cor padrão é 0xFFFFFFFF */
    public int color;
}

package cysaren;

/**
 * 图像Alpha通道掩膜数据.
 * 通道数据是一个数值组成的数组, 表示图像不同像素位置透明或不透明程度.
 */
final class AlphaMask {
	/**
	 * 每个单位对应的像素个数.
	 */
	byte depth;
	
	/**
	 * Alpha通道值.
	 */
	byte[] alphas;
	
	/**
	 * 创建一个ARGB色彩阵列, 每个像素数值由RGB颜色与Alpha通道值合成.
	 * @param data RGB颜色值
	 * @param length 长度
	 * @return ARGB组合阵列数据
	 */
	final int[] buildPixels(int data, int length) {
		int len = length * depth;
		int[] pixels = new int[len];
		for (int j = 0; j < len; ++j) {
			// The alpha byte multiplies 0xFF000000 and the product is added to the color, so the
			// alpha value is assumed to be 0 or 1 and data to have no alpha bits of its own.
			pixels[j] = (0xFF000000 * alphas[j]) + (data);
		}
		return pixels;
	}
}

// Stand-in for the kd.bos host: string helpers (the same as kd.bos.dataentity.utils.StringUtils).
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}

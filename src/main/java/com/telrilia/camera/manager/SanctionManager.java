/*
 * Turns an integer code into a fixed name string; any code outside the seven listed cases gives
 * the fallback name.
 */
package com.telrilia.camera.manager;

public class SanctionManager {
  /**
   * 获得企业名称
   */
  public static String getSanctionName(int code) {
    String name = "" ;
    switch (code) {
      case 233333:
        name = "厂商甲";
        break;
      case 233408:
        name = "厂商乙";
        break;
      case 233519:
        name = "厂商丙";
        break;
      case 233620:
        name = "厂商丁";
        break;
      case 233731:
        name = "厂商戊";
        break;
      case 233842:
        name = "厂商己";
        break;
      case 233953:
        name = "厂商庚";
        break;
      default:
        name = "其它";
        break;
    }
    return name;
  }
}

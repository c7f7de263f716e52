package com.mivorio.dev842139.app993026;

final class Audio550702$16 implements LoadCallback {
  final Audio550702 owner;

  final AudioItem item;

  Audio550702$16(Audio550702 owner, AudioItem item1) {
    this.owner = owner;
    item = item1;
  }

  @Override
  public final void onError(String s, int i) {
    if(i == -3 || i == -1) owner.lastBadHtml = s;
  }

  @Override
  public final void onResult(LoadResult loadresult) {
    owner.showTrackInfo(item, loadresult);
  }
}

/*
 * Fills the nine injectable fields of a DiagActivity from providers handed in by the component.
 * The constructor, or create, stores one Provider per dependency, and injectMembers calls get on
 * each one and passes the result to the matching static setter. The setters assign the activity's
 * fields directly, so those fields have to be visible from this package, and a setter can also be
 * called alone with a ready value. The OkHttpClient that goes in is the one carrying the plain
 * name qualifier.
 */
package com.velriro;

import com.velriro.data.AccountStore;
import com.velriro.source.SourceRegistry;
import com.velriro.source.autoswitch.AutoSwitchSource;
import com.velriro.source.netease.NeteaseComment;
import com.velriro.source.netease.NeteaseDiscover;
import com.velriro.source.netease.NeteaseEntity;
import com.velriro.source.netease.NeteaseMusicSource;
import com.velriro.source.qq.QqComment;

import dagger.MembersInjector;

import javax.inject.Named;
import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class DiagActivity_MembersInjector implements MembersInjector<DiagActivity> {
  /**
   * Providers are kept rather than values, so each injectMembers call asks again; whether that
   * yields a new object or a shared one depends on how the component scopes each binding.
   */
  private final Provider<SourceRegistry> registryProvider;

  private final Provider<AutoSwitchSource> autoSwitchProvider;

  private final Provider<AccountStore> accountsProvider;

  private final Provider<QqComment> qqCommentProvider;

  private final Provider<NeteaseComment> neteaseCommentProvider;

  private final Provider<NeteaseMusicSource> neteaseSourceProvider;

  private final Provider<NeteaseDiscover> neteaseDiscoverProvider;

  private final Provider<NeteaseEntity> neteaseEntityProvider;

  private final Provider<OkHttpClient> httpProvider;

  /**
   * All nine parameter types differ, so a call that passes the providers in the wrong order fails
   * to compile rather than mixing them up.
   */
  public DiagActivity_MembersInjector(Provider<SourceRegistry> registryProvider,
      Provider<AutoSwitchSource> autoSwitchProvider, Provider<AccountStore> accountsProvider,
      Provider<QqComment> qqCommentProvider,
      Provider<NeteaseComment> neteaseCommentProvider,
      Provider<NeteaseMusicSource> neteaseSourceProvider,
      Provider<NeteaseDiscover> neteaseDiscoverProvider,
      Provider<NeteaseEntity> neteaseEntityProvider, Provider<OkHttpClient> httpProvider) {
    this.registryProvider = registryProvider;
    this.autoSwitchProvider = autoSwitchProvider;
    this.accountsProvider = accountsProvider;
    this.qqCommentProvider = qqCommentProvider;
    this.neteaseCommentProvider = neteaseCommentProvider;
    this.neteaseSourceProvider = neteaseSourceProvider;
    this.neteaseDiscoverProvider = neteaseDiscoverProvider;
    this.neteaseEntityProvider = neteaseEntityProvider;
    this.httpProvider = httpProvider;
  }

  /**
   * Static factory the component calls; it only forwards to the constructor and returns a new
   * injector on every call.
   */
  public static MembersInjector<DiagActivity> create(
      Provider<SourceRegistry> registryProvider, Provider<AutoSwitchSource> autoSwitchProvider,
      Provider<AccountStore> accountsProvider, Provider<QqComment> qqCommentProvider,
      Provider<NeteaseComment> neteaseCommentProvider,
      Provider<NeteaseMusicSource> neteaseSourceProvider,
      Provider<NeteaseDiscover> neteaseDiscoverProvider,
      Provider<NeteaseEntity> neteaseEntityProvider, Provider<OkHttpClient> httpProvider) {
    return new DiagActivity_MembersInjector(registryProvider, autoSwitchProvider, accountsProvider, qqCommentProvider, neteaseCommentProvider, neteaseSourceProvider, neteaseDiscoverProvider, neteaseEntityProvider, httpProvider);
  }

  /**
   * Runs the setters in field declaration order and calls get on each provider once per call.
   * Nothing is checked for null, so whatever a provider returns is stored as is. An exception from
   * any get leaves the earlier fields set and the later ones untouched.
   */
  @Override
  public void injectMembers(DiagActivity instance) {
    injectRegistry(instance, registryProvider.get());
    injectAutoSwitch(instance, autoSwitchProvider.get());
    injectAccounts(instance, accountsProvider.get());
    injectQqComment(instance, qqCommentProvider.get());
    injectNeteaseComment(instance, neteaseCommentProvider.get());
    injectNeteaseSource(instance, neteaseSourceProvider.get());
    injectNeteaseDiscover(instance, neteaseDiscoverProvider.get());
    injectNeteaseEntity(instance, neteaseEntityProvider.get());
    injectHttp(instance, httpProvider.get());
  }

  public static void injectRegistry(DiagActivity instance, SourceRegistry registry) {
    instance.registry = registry;
  }

  public static void injectAutoSwitch(DiagActivity instance, AutoSwitchSource autoSwitch) {
    instance.autoSwitch = autoSwitch;
  }

  public static void injectAccounts(DiagActivity instance, AccountStore accounts) {
    instance.accounts = accounts;
  }

  public static void injectQqComment(DiagActivity instance, QqComment qqComment) {
    instance.qqComment = qqComment;
  }

  public static void injectNeteaseComment(DiagActivity instance, NeteaseComment neteaseComment) {
    instance.neteaseComment = neteaseComment;
  }

  public static void injectNeteaseSource(DiagActivity instance,
      NeteaseMusicSource neteaseSource) {
    instance.neteaseSource = neteaseSource;
  }

  public static void injectNeteaseDiscover(DiagActivity instance,
      NeteaseDiscover neteaseDiscover) {
    instance.neteaseDiscover = neteaseDiscover;
  }

  public static void injectNeteaseEntity(DiagActivity instance, NeteaseEntity neteaseEntity) {
    instance.neteaseEntity = neteaseEntity;
  }

  /**
   * The plain name marks which OkHttpClient binding this field is meant to receive; the setter
   * itself accepts any OkHttpClient, so the component has to hand in the provider for that named
   * client.
   */
  @Named("plain")
  public static void injectHttp(DiagActivity instance, OkHttpClient http) {
    instance.http = http;
  }
}

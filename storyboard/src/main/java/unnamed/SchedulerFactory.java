/*
 * Dagger factory that builds a new Scheduler on every get() from four providers. newInstance does
 * the same construction with values passed in directly.
 */
package unnamed;

import java.util.concurrent.Executor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SchedulerFactory
  implements Factory
{

  public SchedulerFactory(Provider executorProvider, Provider backendProvider, Provider storageProvider, Provider clockProvider)
  {
    this.executorProvider = executorProvider;
    this.backendProvider = backendProvider;
    this.storageProvider = storageProvider;
    this.clockProvider = clockProvider;
  }

  /**
   * Static alternative to the constructor. No provider is read until get() runs.
   */
  public static SchedulerFactory create(Provider executorProvider, Provider backendProvider, Provider storageProvider, Provider clockProvider)
  {
    return new SchedulerFactory(executorProvider, backendProvider, storageProvider, clockProvider);
  }

  public static Scheduler newInstance(Executor executor, Backend backend, Storage storage, Clock clock)
  {
    return new Scheduler(executor, backend, storage, clock);
  }

  @Override
  public Scheduler get()
  {
    // Each provider is queried once per call, in the order executor, backend, storage, clock. A
    // provider that returns another type fails here with ClassCastException.
    return newInstance((Executor)executorProvider.get(), (Backend)backendProvider.get(), (Storage)storageProvider.get(), (Clock)clockProvider.get());
  }

  public final Provider backendProvider;
  public final Provider clockProvider;
  public final Provider executorProvider;
  public final Provider storageProvider;
}

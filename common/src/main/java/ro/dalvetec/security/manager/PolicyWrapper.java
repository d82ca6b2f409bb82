package ro.dalvetec.security.manager;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.Provider;

/**
 * A passthrough implementation of <code>Policy</code>.
 *
 */
public class PolicyWrapper extends Policy {

  /**
   * The policy that methods calls are delegated to
   */
  protected Policy delegate;

  /**
   * Created a new <code>PolicyWrapper</code> wrapper around an existing policy.
   *
   * @param delegate The wrapped policy.
   */
  public PolicyWrapper(Policy delegate) {
    this.delegate = delegate;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Provider getProvider() {
    return delegate.getProvider();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getType() {
    return delegate.getType();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Parameters getParameters() {
    return delegate.getParameters();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCollection getPermissions(CodeSource codesource) {
    return delegate.getPermissions(codesource);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCollection getPermissions(ProtectionDomain domain) {
    return delegate.getPermissions(domain);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean implies(ProtectionDomain domain, Permission permission) {
    return delegate.implies(domain, permission);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void refresh() {
    delegate.refresh();
  }

  /**
	 * @return the delegate
	 */
	public Policy getDelegate() {
		return delegate;
	}
}
